package com.zenbevio.shutdown;

// Terminates the process when run.
final class ExitHelper$1 implements Runnable {
    @Override
    public void run() {
        // Exit status 0 signals normal termination; this call never returns.
        System.exit(0);
    }
}
