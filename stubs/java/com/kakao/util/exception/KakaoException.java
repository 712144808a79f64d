package com.kakao.util.exception;

/** Stand-in for the Kakao SDK (not served here): why a session could not open. */
public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
