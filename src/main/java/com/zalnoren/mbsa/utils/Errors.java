package com.zalnoren.mbsa.utils;

/**
 * Contains client's error constants. This interface declares constants,
 * but doesn't provide their string values.
 * 
 */
public interface Errors {

    // Generic
    /**
     * No error.
     */
    public static final int RES_OK                         =    0;
    /**
     * Indicates an error during the attempt to use disposed resources.
     */
    public static final int ERR_DISPOSED                   =   -1;
    /**
     * Indicates an unexpected error.
     */
    public static final int ERR_EXCEPTION                  =   -2;
    /**
     * Indicates an error in memory allocation.
     */
    public static final int ERR_NO_MEMORY                  = -501;
    /**
     * Indicates that some of provided arguments is invalid.
     */
    public static final int ERR_INVALID_ARG                = -502;
    /**
     * Indicates that objects that are expected to be
     * initialized are null or are disposed.
     */
    public static final int ERR_NULL_POINTER               = -503;
    /**
     * Indicates that the requested object is not found.
     */
    public static final int ERR_NOT_FOUND                  = -504; 
    /**
     * Indicates that the attempt to read a file failed.
     */
    public static final int ERR_READ_FAILED                = -505;
    /**
     * Indicates that the attempt to write a file failed.
     */
    public static final int ERR_WRITE_FAILED               = -506;
    /**
     * Indicates that the attempt to convert a string failed.
     */
    public static final int ERR_STRING_CONVERT             = -507;
    /**
     * Indicates that the attempt to invoke a not implemented method failed.
     */
    public static final int ERR_NOT_SUPPORTED              = -508;
    /**
     * Indicates the expected component to be found to continue the execution
     * wasn't found.
     */
    public static final int ERR_INVALID_STATE              = -509; 
    /**
     * No more objects can be found.
     */
    public static final int ERR_NO_MORE_FOUND              = -510;

    // Module loading subsystem
    /**
     * Convenience for resource loading subsystem errors like loading a missing
     * resource.
     */
    public static final int ERR_LOADLIB_FAILED             = -601;

    // File subsystem
    /**
     * Convenience for all file related errors that indicate file related errors
     * which do not have more appropriate error codes (fail to open file etc.)
     */
    public static final int ERR_OPENFILE_FAILED            = -611;
    /**
     * Indicates an attempt to open a file that is already open.
     */
    public static final int ERR_FILE_ALREADY_OPEN          = -612;
    /**
     * Indicates an attempt to operate on a file that's not open.
     */
    public static final int ERR_FILE_NOT_OPEN              = -613;
    /**
     * Reached end of file (on write/read).
     */
    public static final int ERR_END_OF_FILE                = -614;
    /**
     * Indicates an error during the seek operation within a file stream.
     */
    public static final int ERR_SEEKFILE_FAILED            = -615;
    /**
     * Indicates an error during attempt to close a file.
     */
    public static final int ERR_CLOSEFILE_FAILED           = -616;
    /**
     * Indicates an error during attempt to read a line from a file.
     */
    public static final int ERR_READLINEFILE_FAILED        = -618;
    /**
     * Indicates an error during attempt to delete a file.
     */
    public static final int ERR_DELETE_FILE_FAILED         = -619;
    /**
     * Indicates that an attempt to locate or open a resource not found.
     */
    public static final int ERR_FILE_NOT_FOUND             = -620;
    /**
     * Indicates an error during attempt to obtain file size.
     */
    public static final int ERR_GETSIZE_FAILED             = -621;
    /**
     * Indicates an error during attempt to open a directory path.
     */
    public static final int ERR_OPEN_DIR_FAILED            = -622;
    /**
     * Indicates an attempt to open a directory that is already open.
     */
    public static final int ERR_DIR_ALREADY_OPEN           = -623;
    /**
     * Indicates an error during attempt to close a directory.
     */
    public static final int ERR_CLOSE_DIR_FAILED           = -624;
    /**
     * Directory cannot be created.
     */
    public static final int ERR_DIR_NOT_CREATED            = -625;
    /**
     * Indicates an error during attempt to delete a directory.
     */
    public static final int ERR_DELETE_DIR_FAILED          = -626;
    /**
     * Indicates that the directory already exists.
     */
    public static final int ERR_DIR_ALREADY_EXIST          = -627;
    /**
     * Indicates that the path has not been found.
     */
    public static final int ERR_PATH_NOT_FOUND             = -628;

    // Thread subsystem
    /**
     * Usually thread subsystem errors refer to some lower-level error and the
     * problem lies in the service that is provided by the operating system so
     * it may be hard, if not impossible to determine the cause for them.
     */
    public static final int ERR_THREAD_CREATE_FAILED       = -701;
    /**
     * Join operation failed.
     */
    public static final int ERR_THREAD_JOIN_FAILED         = -702;
    /**
     * Thread object is already created
     */
    public static final int ERR_THREAD_ALREADY_CREATED     = -703;

    // Mutex subsystem
    /**
     * Indicates that mutex initialization is failed.
     */
    public static final int ERR_MUTEX_INIT_FAILED          = -711;
    /**
     * Indicates that the attempt to lock the mutex failed for some reason.
     */
    public static final int ERR_MUTEX_LOCK_FAILED          = -712;
    /**
     * Indicates that the attempt to unlock the mutex failed, possibly because
     * another thread has already unlocked it.
     */
    public static final int ERR_MUTEX_UNLOCK_FAILED        = -713;
    /**
     * An attempt to open a mutex not found.
     */
    public static final int ERR_MUTEX_NOT_EXIST            = -714;
    /**
     * Indicates that close operation is failed.
     */
    public static final int ERR_MUTEX_CLOSE_FAILED         = -715;
    /**
     * Mutex is already initialized.
     */
    public static final int ERR_MUTEX_ALREADY_INITED       = -716;
    /**
     * Mutex object with a specified name already exists
     */
    public static final int ERR_MUTEX_ALREADY_EXISTS       = -717;

    // Semaphore subsystem
    /**
     * Level error semaphore initialization.
     */
    public static final int ERR_SEMAPHORE_INIT_FAILED      = -721;
    /**
     * Failure due to request to release semaphore to maximum.
     */
    public static final int ERR_SEMAPHORE_POST_FAILED      = -722;
    /**
     * Failure due to request to wait semaphore.
     */
    public static final int ERR_SEMAPHORE_WAIT_FAILED      = -723;
    /**
     * Failure due to time out period expiration while waiting on the semaphore.
     */
    public static final int ERR_SEMAPHORE_WAIT_TIMEOUTED   = -724;
    /**
     * Failure due to request to get semaphore value.
     */
    public static final int ERR_SEMAPHORE_GETVALUE_FAILED  = -725;
    /**
     * An attempt to open a semaphore not found.
     */
    public static final int ERR_SEMAPHORE_NOT_EXIST        = -726;
    /**
     * Indicates that close operation is failed.
     */
    public static final int ERR_SEMAPHORE_CLOSE_FAILED     = -727;
    /**
     * Semaphore is already initialized.
     */
    public static final int ERR_SEMAPHORE_ALREADY_INITED   = -728;
    /**
     * A semaphore with the specified name already exists.
     */
    public static final int ERR_SEMAPHORE_ALREADY_EXISTS   = -729;
    
    // Conditional variables subsystem
    /**
     * Failure on init operation
     */
    public static final int ERR_CONDVAR_INIT_FAILED        = -731;
    /**
     * Failure on wait operation
     */
    public static final int ERR_CONDVAR_WAIT_FAILED        = -732;
    /**
     * Time has elapsed on wait operation
     */
    public static final int ERR_CONDVAR_WAIT_TIMEOUTED     = -733;
    /**
     * Failure on notify operation
     */
    public static final int ERR_CONDVAR_NOTIFY_FAILED      = -734;
    /**
     * Failure on close operation
     */
    public static final int ERR_CONDVAR_CLOSE_FAILED       = -735;
    /**
     * Conditional variable is anready initialized
     */
    public static final int ERR_CONDVAR_ALREADY_INITED     = -736;
    /**
     * Failure on wait operation because of the CondVar is refferencing to named mutex
     */
    public static final int ERR_CONDVAR_WAIT_ON_NAMEDMUTEX   = -737;
    /**
     * Failure on wait operation because of the associated mutex is closed
     */
    public static final int ERR_CONDVAR_WAIT_ON_CLOSEDMUTEX  = -738;
    /**
     * Failure unlocking associated mutex
     */
    public static final int ERR_CONDVAR_WAIT_UNLOCK_MUTEX_FAILED = -739;
    /**
     * Failure locking associated mutex
     */
    public static final int ERR_CONDVAR_WAIT_LOCK_MUTEX_FAILED = -740;

    // Process subsystem
    /**
     * Failure on create operation.
     */
    public static final int ERR_PROCESS_CREATE             = -741;
    /**
     * Failure on terminate operation.
     */
    public static final int ERR_PROCESS_TERMINATE          = -742;
    /**
     * The process is not running.
     */
    public static final int ERR_PROCESS_NOT_RUNNING        = -743;
    /**
     * The process is already started.
     */
    public static final int ERR_PROCESS_ALREADY_STARTED    = -744;
    /**
     * Failure on process list operation.
     */
    public static final int ERR_PROCESS_LIST               = -745;
    
    // Plugins subsystem
    /**
     * The config dir has not been configured properly.
     */
    public static final int ERR_PLUGINS_NO_CONFIG_DIR      = -801;
    /**
     * The log dir has not been configured properly.
     */
    public static final int ERR_PLUGINS_NO_LOG_DIR         = -802;
    /**
     * IConfig service not found in the framework.
     */
    public static final int ERR_PLUGINS_NO_ICONFIG         = -821;
    /**
     * IEventDispatcher service not found in the framework.
     */
    public static final int ERR_PLUGINS_NO_IEVENTDISPATCHER = -822;
    
}
