/*
 * Tracks the one published Snapshot for a fixed app and package, and hands out Leases that stay
 * valid only while that snapshot is current. Every publish, cancel or invalidate bumps a
 * generation counter. A Lease remembers the counter value it was taken at, so any later change
 * makes its checks throw. lease() checks at once, so no caller gets a lease that is already stale
 * or not allowed.
 */
package com.talnotia.skazka.update.android;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class UpdateAdmission {
  private final String app;
  private final String packageId;
  private final LongSupplier clock;
  private UpdateAdapter.Snapshot current;
  private long generation;
  /**
   * Set by invalidate and cleared only by publish, so leasing stays blocked until a new snapshot
   * arrives.
   */
  private boolean invalidated;

  UpdateAdmission(String app, String packageId, LongSupplier clock) {
    this.app = app;
    this.packageId = packageId;
    this.clock = clock;
  }

  synchronized void publish(UpdateAdapter.Snapshot snapshot) {
    snapshot = Objects.requireNonNull(snapshot);
    var selected = snapshot.selected();
    // A snapshot without a selection skips the ownership check.
    if (selected != null && (!app.equals(selected.identity().appId())
        || !packageId.equals(selected.identity().packageId()))) {
      throw new IllegalArgumentException("Snapshot belongs to another app");
    }
    current = snapshot;
    invalidated = false;
    generation++;
  }

  synchronized UpdateAdapter.Snapshot current() { return current; }

  /**
   * Voids current leases, yet a fresh lease on the same snapshot can still be taken.
   */
  synchronized void cancel() { generation++; }

  synchronized void invalidate() { invalidated = true; generation++; }

  synchronized Lease lease() { return lease(selection -> {}); }

  Lease lease(Consumer<UpdateAdapter.Selection> currentCheck) {
    // The monitor is held across the caller's check here, so no publish or cancel can slip in
    // before the lease is returned.
    synchronized (this) {
      var snapshot = current;
      var selectedGeneration = generation;
      var lease = new Lease(snapshot, selectedGeneration, currentCheck);
      lease.check();
      return lease;
    }
  }

  final class Lease {
    private final UpdateAdapter.Snapshot snapshot;
    private final long selectedGeneration;
    private final Consumer<UpdateAdapter.Selection> currentCheck;

    Lease(UpdateAdapter.Snapshot snapshot, long selectedGeneration,
        Consumer<UpdateAdapter.Selection> currentCheck) {
      this.snapshot = snapshot;
      this.selectedGeneration = selectedGeneration;
      this.currentCheck = currentCheck;
    }

    UpdateAdapter.Selection selection() { return snapshot.selected(); }

    void check() {
      // Checking both before and after the caller's check catches a change made while that check
      // was running.
      checkSelection();
      currentCheck.accept(selection());
      checkSelection();
    }

    void checkSelection() {
      synchronized (UpdateAdmission.this) {
        if (invalidated || snapshot == null || current != snapshot
            || generation != selectedGeneration || snapshot.selected() == null) {
          throw new IllegalStateException("Update selection changed or cancelled");
        }
        var selection = snapshot.selected();
        var now = clock.getAsLong();
        // For example, with verifiedAt 1,000 and expiresAt 61,000, clock values 1,000 through
        // 60,999 are admitted.
        if (selection.access() != UpdateAdapter.Access.ALLOWED
            || !selection.rolloutAllowed() || now < selection.evidence().verifiedAt()
            || now >= selection.evidence().expiresAt()) {
          throw new IllegalStateException("Update access unavailable or expired");
        }
      }
    }
  }
}
