/*
 * Stand-in for androidx.work (served only as an AAR): a request to run one worker class once.
 */
package androidx.work;

public final class OneTimeWorkRequest {
    private final Class<? extends ListenableWorker> workerClass;

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
