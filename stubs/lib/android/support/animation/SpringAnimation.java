// Stands in for support-dynamic-animation's SpringAnimation: moves a FloatValueHolder to a final position on a spring
package android.support.animation;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private static final float STEP_SECONDS = 0.001f;

    private SpringForce spring;

    public SpringAnimation(FloatValueHolder holder) {
        super(holder);
    }

    public SpringAnimation setSpring(SpringForce spring) {
        this.spring = spring;
        return this;
    }

    /** Retargets a running spring, or starts it. */
    public void animateToFinalPosition(float finalPosition) {
        // With no spring set this throws NullPointerException, unlike the library, which makes a
        // SpringForce at the final position.
        spring.finalPosition = finalPosition;
        start();
    }

    /**
     * A unit mass on the spring, integrated (semi-implicit Euler) in 1 ms steps. At rest once it is
     * within one visible change of the final position and moves less than that in a 60 Hz frame.
     */
    @Override
    boolean step(float seconds) {
        float damping = 2f * spring.dampingRatio * (float) Math.sqrt(spring.stiffness);
        for (float done = 0f; done < seconds; done += STEP_SECONDS) {
            float dt = Math.min(STEP_SECONDS, seconds - done);
            velocity += (-spring.stiffness * (value - spring.finalPosition) - damping * velocity) * dt;
            value += velocity * dt;
        }
        boolean atRest = Math.abs(value - spring.finalPosition) < minimumVisibleChange
                && Math.abs(velocity) < minimumVisibleChange * 60f;
        if (atRest) {
            value = spring.finalPosition;
            velocity = 0f;
        }
        return atRest;
    }
}
