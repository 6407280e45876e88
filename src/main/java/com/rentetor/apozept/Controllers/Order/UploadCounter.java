/*
 * Synchronized counter of finished uploads against an expected total.
 */
package com.rentetor.apozept.Controllers.Order;

class UploadCounter {
    int uploadCount = 0;
    int uploadedCount = 0;

    synchronized void setUploadCount(int count) {
        this.uploadCount = count;
    }

    /**
     * Returns true on the call that makes the counts equal; with the total set to 3, the third
     * call returns true.
     */
    synchronized boolean incUploadedCountAndCheck() {
        this.uploadedCount++;
        return this.uploadCount == this.uploadedCount;
    }
}
