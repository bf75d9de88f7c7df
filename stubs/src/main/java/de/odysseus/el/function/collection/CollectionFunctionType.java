/* Stands in for the collection functions of the platform's expression language (a part that the
 * JUEL served on Maven Central does not have): each function's number, its signature as shown to
 * a user, and the type of value it returns. */
package de.odysseus.el.function.collection;

public enum CollectionFunctionType {
    FIRST("first", "first(obj[])", "object"),
    SUM("sum", "sum(number[])", "number"),
    MAX("max", "max(number[])", "number"),
    MIN("min", "min(number[])", "number"),
    COUNT("count", "count(obj[])", "number"),
    AVG("avg", "avg(number[])", "number");

    private final String number;
    private final String descName;
    private final String returnValType;

    CollectionFunctionType(String number, String descName, String returnValType) {
        this.number = number;
        this.descName = descName;
        this.returnValType = returnValType;
    }

    public String getNumber() {
        return number;
    }

    public String getDescName() {
        return descName;
    }

    public String getReturnValType() {
        return returnValType;
    }

    public static CollectionFunctionType getByNumber(String number) {
        for (CollectionFunctionType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    public static String getDescNameByFuncNumber(String number) {
        CollectionFunctionType type = getByNumber(number);
        return type == null ? null : type.descName;
    }

    public static String getReturnValTypeByFuncNumber(String number) {
        CollectionFunctionType type = getByNumber(number);
        return type == null ? null : type.returnValType;
    }
}
