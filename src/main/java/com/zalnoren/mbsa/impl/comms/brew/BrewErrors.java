package com.zalnoren.mbsa.impl.comms.brew;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.utils.Errors;

/**
 * BREW result codes, as the BREW SDK numbers them, and their translation to this library's codes.
 */
public class BrewErrors implements Errors {

	public static final int SUCCESS = 0;
	public static final int ENOMEMORY = 2;
	public static final int EEXPIRED = 12;
	public static final int EBADSTATE = 13;
	public static final int EBADPARM = 14;
	public static final int EBADITEM = 16;
	public static final int EUNSUPPORTED = 20;

	/**
	 * @param iBrewErr BREW result code
	 * @return the library's code; ERR_EXCEPTION for a code without one
	 */
	public static int translate(int iBrewErr) {
		switch (iBrewErr) {
		case SUCCESS:		return RES_OK;
		case ENOMEMORY:		return ERR_NO_MEMORY;
		case EEXPIRED:		return Comms.ERR_COMMS_TIMEOUTED;
		case EBADSTATE:		return ERR_INVALID_STATE;
		case EBADPARM:		return ERR_INVALID_ARG;
		case EBADITEM:		return ERR_NOT_FOUND;
		case EUNSUPPORTED:	return ERR_NOT_SUPPORTED;
		default:			return ERR_EXCEPTION;
		}
	}
}
