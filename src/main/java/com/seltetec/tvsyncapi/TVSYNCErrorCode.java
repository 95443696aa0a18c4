package com.seltetec.tvsyncapi;

/**
 * This enum is used for 3 kinds of errors:
 *  (A) Connection: Errors happened during connection stage
 *  (B) Query: Errors happened during query preparation, running, or result analyze stage
 *  (C) Configuration: Errors related to configuration setting, parsing and loading
 */
public enum TVSYNCErrorCode {

    /**
     * Connection-related error
     */
    TVSYNCServiceConnectionProtocolError(-10001),
    TVSYNCServiceConnectionCommunicationError(-10002),
    TVSYNCServiceConnectionOccupied(-10003),
    TVSYNCServiceConnectionInconsistentState(-10004),
    TVSYNCServiceConnectionUnknownError(-10005),
    TVSYNCServiceAlreadyConnected(-10006),

    /**
     * Service errors continue the connection range up to -10014: not connected, query creation and
     * session refresh.
     */
    TVSYNCServiceNotConnected(-10007),
    TVSYNCServiceCreateQueryProtocolError(-10008),
    TVSYNCServiceCreateQueryCommunicationError(-10009),
    TVSYNCServiceCreateQueryUnknownError(-10010),
    TVSYNCServiceActiveQueryExists(-10011),

    TVSYNCServiceSessionRefreshProtocolError(-10012),
    TVSYNCServiceSessionRefreshCommunicationError(-10013),
    TVSYNCServiceSessionRefreshUnknownError(-10014),

    /**
     * Query-related error
     */
    TVSYNCQueryTypeUndefined(-20001),
    TVSYNCQueryNotReady(-20002),
    TVSYNCQueryIsNotQuerying(-20003),
    TVSYNCQueryImageNotTaken(-20004),
    TVSYNCQueryNetworkError(-20005),
    TVSYNCQueryCannotEnableAudioMetering(-20006),
    TVSYNCQueryAudioDeviceInitFailed(-20007),
    TVSYNCQueryUploadFailed(-20008),

    /**
     * Query codes run -20001 to -20010 and configuration codes -30001 to -30004. New constants go
     * before the one that ends with the semicolon.
     */
    TVSYNCQueryIncorrectTypeInvocation(-20009),
    TVSYNCQueryGetContentFailed(-20010),

    /**
     * Configuration-related error
     */
    TVSYNCConfURLNotFound(-30001),
    TVSYNCConfFileParsingError(-30002),
    TVSYNCConfVersionError(-30003),
    TVSYNCConfHostOrPortError(-30004);

    /**
     * Every constant must pass a code to this constructor.
     */
    TVSYNCErrorCode(int code) {
    }
}
