package de.obrivik.spring.service;

import de.obrivik.spring.batch.tasklet.InternalProgress;

import org.springframework.batch.core.Step;
import org.springframework.batch.core.step.tasklet.TaskletStep;

/**
 * Pairs a Spring Batch step with a step count. When the step is a TaskletStep whose tasklet
 * implements InternalProgress, that tasklet and its total step count are kept; otherwise
 * internalProgress stays null and the count stays 0.
 */
class StepData {
    public Step step;
    public int stepCount = 0;
    public final InternalProgress internalProgress;

    public StepData (Step s) {
        if (s instanceof TaskletStep && ((TaskletStep) s).getTasklet() instanceof InternalProgress) {
            InternalProgress ip = (InternalProgress) ((TaskletStep) s).getTasklet();
            this.internalProgress = ip;
            this.stepCount = ip.getInternalTotalStepsCount();
        } else {
            this.internalProgress = null;
        }
        this.step = s;
    }

    public StepData (Step s, int count) {
        // An explicit count replaces the tasklet's: a tasklet reporting 5 with a count of 3 passed
        // in gives 3.
        this(s);
        this.stepCount = count;
    }
}
