/*
 * Runnable that, on whichever thread executes it, passes its SyncService to SyncService.runSync.
 */
package uk.co.zenmezo.ac.service;

final class SyncTask implements Runnable {

    final SyncService service;

    SyncTask(SyncService service) {
        this.service = service;
    }

    @Override
    public final void run() {

        SyncService.runSync(service);

    }


}
