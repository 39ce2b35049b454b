/*
 * Generation counter that lets an update action detect it was cancelled or replaced. begin and
 * invalidate both advance the counter, and any holder of an older value then fails check with
 * IllegalStateException.
 */
package com.talnotia.skazka.update.android;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

final class UpdateActionFence {
  private final AtomicLong generation = new AtomicLong();

  long begin() {
    // The new generation at once makes every value captured earlier stale.
    return generation.incrementAndGet();
  }

  long capture() {
    return generation.get();
  }

  void check(long value) {
    if (generation.get() != value) {
      throw new IllegalStateException("Update action cancelled or replaced");
    }
  }

  void check(long value, BooleanSupplier operationStillActive) {
    check(value);
    if (!operationStillActive.getAsBoolean()) {
      throw new IllegalStateException("Update access unavailable");
    }
    // The generation may have changed while access was being checked.
    check(value);
  }

  void check(
      long value,
      boolean cancelled,
      BooleanSupplier operationStillActive) {
    // An explicit cancellation is reported before the generation and activity checks run.
    if (cancelled) {
      throw new IllegalStateException("Update action cancelled");
    }
    check(value, operationStillActive);
  }

  void invalidate() {
    generation.incrementAndGet();
  }
}
