/*
 * Maps 103000 to 0, 200020 to 80200 and 0 to the fallback; any other code is returned unchanged.
 */
package cn.m4399.operate;

class ErrorCodeMapper {
    static int mapCode(int code, int fallback) {
        if (code == 103000) {
            code = 0;
        } else if (code == 200020) {
            code = 80200;
        } else if (code == 0) {
            code = fallback;
        }

        return code;
    }
}
