package uk.co.zenmezo.ac.service;

final class SyncTask implements Runnable {

    final SyncService firstService;
    final SyncService secondService;

    SyncTask(SyncService firstService, SyncService secondService) {
        this.firstService = firstService;
        this.secondService = secondService;
    }

    @Override
    public final void run() {

        SyncService.runSync(secondService);

    }


}
