/*
 * Detects lambda classes with a literal search for the SpecialTypes.LAMBDA infix anywhere in the
 * class name. isLambda dereferences its argument, so null throws NullPointerException.
 */
package de.elveza.contract.util;

public interface LambdaTypes {

    static boolean isLambda(Object potentialLambda) {
        return isLambdaType(potentialLambda.getClass());
    }

    static boolean isLambdaType(Class<?> type) {
        return isLambdaType(type.getName());
    }

    static boolean isLambdaType(String typeName) {
        return indexOfLambdaInfix(typeName) != -1;
    }

    static int indexOfLambdaInfix(String typeName) {
        return typeName.indexOf(SpecialTypes.LAMBDA.infix);
    }

}
