// Stands in for support-dynamic-animation's SpringForce: the stiffness, damping ratio and rest position of a spring
package android.support.animation;

public final class SpringForce {
    public static final float DAMPING_RATIO_NO_BOUNCY = 1f;

    float stiffness = 1500f;
    float dampingRatio = 0.5f;
    float finalPosition;

    public SpringForce setStiffness(float stiffness) {
        // Unchecked here; the library throws IllegalArgumentException unless positive.
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }
}
