// Stands in for support-dynamic-animation's FloatValueHolder: the float a DynamicAnimation animates
package android.support.animation;

public final class FloatValueHolder {
    private float value;

    public FloatValueHolder(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
