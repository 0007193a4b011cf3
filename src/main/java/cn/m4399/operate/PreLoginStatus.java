/*
 * Immutable record of a pre-login check's result: a code, operator and service types, a masked
 * phone number and whether the number is new. The operator can be given as an int or as a short
 * string that is mapped to an int. Constructors that take no newPhoneNo set it to false.
 */
package cn.m4399.operate;

public class PreLoginStatus {

    private final long code;
    private final int operatorType;
    private final int serviceType;
    private final String desensitisedPhone;
    private final boolean newPhoneNo;

    public PreLoginStatus(long code, int operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, int operatorType, int serviceType, String desensitisedPhone,
            boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * Builds operatorType from a string code through parseOperatorType.
     */
    public PreLoginStatus(long code, String operator, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = parseOperatorType(operator);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    /**
     * Maps "CM" to 0, "CU" to 1, "CT" to 2; any other value, null included, gives 3.
     */
    private static int parseOperatorType(String operator) {
        if ("CM".equals(operator)) {
            return 0;
        } else if ("CU".equals(operator)) {
            return 1;
        } else if ("CT".equals(operator)) {
            return 2;
        }
        return 3;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
