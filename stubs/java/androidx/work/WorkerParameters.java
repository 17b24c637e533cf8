/*
 * Stand-in for androidx.work (served only as an AAR): what WorkManager hands a worker it makes.
 */
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {
    }
}
