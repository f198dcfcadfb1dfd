package com.zalnoren.mbsa.transport;

/**
 * Constants of the tcp/ip transport.
 */
public class TCPTransport {
    /**
     * @def ID_ITCPTRANSPORT
     * The Transport ID for tcp implementation of pTransport interface
     */
    public static final String  ID_ITCPTRANSPORT = "com.zalnoren.mbsa.transport.tcp";

    /**
     * @defgroup _pTCPTransport_err TCP Transport specific errors
     * TCP Transport specific errors' macrodefinitions
     * @ingroup _mBSA_module_base_err
     *@{
     */
    /** error definition for socket accept failure
    */
    public static final int ERR_TCP_SOCKET_ACCEPT_FAILED   = (-5101);

    /** error definition for socket connect failure
    */
    public static final int ERR_TCP_SOCKET_CONNECT_FAILED  = (-5102);

    /** error definition for socket has failed
    */
    public static final int ERR_TCP_SOCKET_FAILED          = (-5103);

    /** error definition for socket listen failure
    */
    public static final int ERR_TCP_SOCKET_LISTEN_FAILED   = (-5104);

    /** error definition for socket send failure
    */
    public static final int ERR_TCP_SOCKET_SEND_FAILED     = (-5105);

    /** error definition for socket close failure
    */
    public static final int ERR_TCP_SOCKET_CLOSE_FAILED     = (-5106);
    /** error definition for socket bind failure
    */
    public static final int ERR_TCP_SOCKET_BIND_FAILED = (-5107);
    /**
     * error definition for socket read failure
     */
    public static final int ERR_TCP_SOCKET_RECV_FAILED = (-5108);
    /** error definition for invalid socket
    */
    public static final int ERR_TCP_INVALID_SOCKET         = (-5109);

    /** error definition for client socket connected to non-client
    */
    public static final int ERR_TCP_ISNOT_CLIENT           = (-5110);
    /** error definition for client socket is connected
    */
    public static final int ERR_TCP_ISNOT_NONE          = (-5111);

    /** error definition for server socket connected to non-server
    */
    public static final int ERR_TCP_ISNOT_SERVER           = (-5112);
    /**
     *@}
     */

}
