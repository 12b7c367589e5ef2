package de.elveza.contract.transformation;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

public interface Transformation {

    static <T> T transformReturnValue(final T returnValue,
            final ReturnValueTransformation transformation) {
        // The list passed here always holds one element, so only a null result is empty.
        return transformReturnValue(returnValue, List.of(transformation)).orElse(null);
    }

    @SuppressWarnings("unchecked")
    static <T> Optional<T> transformReturnValue(
            final T returnValue,
            final List<ReturnValueTransformation> transformations) {
        // An empty list yields empty instead of the untouched value, so callers can tell that no
        // transformation applied.
        if (transformations.isEmpty()) {
            return Optional.empty();
        }
        Object transformedValue = returnValue;
        // Transformations run in list order, and each gets the previous result. The methods are
        // static, hence the null target.
        for (ReturnValueTransformation transformation : transformations) {
            try {
                transformedValue = transformation.method.invoke(null, transformedValue);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new TransformationException("Failed to apply recording transformation " + transformation, e);
            }
        }
        // The cast is unchecked, so a final result that is not a T fails only at the caller. A null
        // result is empty too, so callers tell it from no transformation by the list.
        return Optional.ofNullable((T) transformedValue);
    }

}
