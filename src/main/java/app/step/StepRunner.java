package app.step;

/**
 * Runs the steps of a heating program; ProgramStep.apply hands itself to it.
 */
public interface StepRunner {
}
