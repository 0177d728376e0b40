/*
 * Base for a step that has a duration in minutes and an upper bound. Subclasses act on a
 * StepRunner in apply.
 */
package app.model;

import app.step.StepRunner;

public abstract class ProgramStep {
    public final int maxMinutes;
    public final int minutes;

    public abstract void apply(StepRunner stepViewModel);

    public ProgramStep(final int minutes, final int maxTime) {
        this.minutes = minutes;
        maxMinutes = maxTime;
    }
}
