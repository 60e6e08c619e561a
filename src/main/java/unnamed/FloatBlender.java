/*
 * A two-argument function that casts its inputs to a Track and a Float, runs Interpolation.blend
 * over the stored stops, and returns the result boxed as a Float.
 */
package unnamed;

import java.util.function.BiFunction;

public final class FloatBlender implements BiFunction<Object, Object, Object> {
    public final byte kind;
    public final Stop[] stops;

    public FloatBlender(Stop[] stopArray, byte kind) {
        this.kind = kind;
        this.stops = stopArray;
    }

    @Override
    public final Object apply(Object first, Object second) {
        Track track = (Track) first;
        float floatValue = ((Float) second).floatValue();
        float result;
        // Kind 0 passes false as blend's flag and every other kind passes true, so kind 2, for
        // example, behaves like kind 1.
        switch (kind) {
            case 0:
                result = Interpolation.blend(track, false, stops, floatValue);
                break;
            default:
                result = Interpolation.blend(track, true, stops, floatValue);
                break;
        }
        return Float.valueOf(result);
    }
}
