package com.galratix.asdk.core.store;

/**
 * Base of the store / platform API entities. An API error comes as
 * {"error":{"code":…,"message":"…","url":"…"}} in place of the entity's "body".
 */
public class ApiResult {

    private Error error;

    /**
     * @return APIのエラー (成功時はnull)
     */
    public Error getError() {
        return error;
    }

    public static class Error {
        private int code;
        private String message;
        private String url;

        public DmmApiError toDmmApiError() {
            return new DmmApiError(code, message, url);
        }
    }
}
