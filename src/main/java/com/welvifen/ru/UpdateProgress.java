/*
 * Converts running byte and file counters into progress for one stage, measured from the counts
 * already taken when the stage began and clamped to the stage totals.
 */
package com.welvifen.ru;

/** Прогресс обновления относительно уже учтённых байт и файлов. */
final class UpdateProgress {
    final long totalBytes;
    final long totalFiles;
    private final long checkedBefore;
    private final long filesBefore;

    UpdateProgress(long checkedBefore, long filesBefore, long totalBytes,
            long totalFiles) {
        // At least one file is required, while a byte total of zero is allowed.
        if (checkedBefore < 0 || filesBefore < 0 || totalBytes < 0 || totalFiles < 1) {
            throw new IllegalArgumentException("UPDATE_PROGRESS");
        }
        this.checkedBefore = checkedBefore;
        this.filesBefore = filesBefore;
        this.totalBytes = totalBytes;
        this.totalFiles = totalFiles;
    }

    long checked(long currentChecked) {
        // Example: before 100, total 50. A current value of 130 gives 30, 200 is capped at 50, and
        // 90 gives 0.
        return Math.max(0, Math.min(totalBytes, currentChecked - checkedBefore));
    }

    long files(long currentFiles) {
        return Math.max(0, Math.min(totalFiles, currentFiles - filesBefore));
    }
}
