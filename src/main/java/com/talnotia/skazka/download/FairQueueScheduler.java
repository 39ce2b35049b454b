/*
 * plan makes one pass over the tasks. It counts the active ones overall and per group, finds the
 * earliest future retry time, and checks whether every task is terminal. If the global cap is
 * reached, it picks nothing. Otherwise it keeps the eligible tasks, from groups still below their
 * own cap, that share the highest effective rank, and selectRoundRobin picks the group that
 * follows the one last chosen at that rank. lastGroupByRank is the only state kept between calls,
 * and every method that touches it is synchronized.
 */
package com.talnotia.skazka.download;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queue planner. Picks the eligible task with the highest effective rank and rotates between
 * groups that share the same rank.
 */
public final class FairQueueScheduler {
    private final QueueSchedulerConfig config;
    /**
     * For each effective rank, the group chosen last time; reset forgets this rotation.
     */
    private final Map<Integer, String> lastGroupByRank = new LinkedHashMap<>();

    public FairQueueScheduler(QueueSchedulerConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Scheduler config is required");
        }
        this.config = config;
    }

    public FairQueueScheduler() {
        this(QueueSchedulerConfig.defaults());
    }

    public synchronized QueuePlan plan(Iterable<DownloadTask> tasks, long now) {
        List<DownloadTask> source = new ArrayList<>();
        Map<String,Integer> running = new LinkedHashMap<>();
        int active = 0;
        // Only RETRY tasks whose retryAt is after now count. A plan value of 0 means no such retry
        // is pending.
        long nextRetry = Long.MAX_VALUE;
        // Stays true for null or empty input.
        boolean terminal = true;
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                if (task == null) continue;
                source.add(task);
                if (isConcurrent(task.state())) {
                    active++;
                    running.merge(task.groupId(), 1, Integer::sum);
                }
                if (task.state() == DownloadState.RETRY && task.retryAt() > now) {
                    nextRetry = Math.min(nextRetry, task.retryAt());
                }
                if (!QueuePolicy.isTerminal(task.state())) terminal = false;
            }
        }
        // Even at the cap, the plan still carries the next retry time and the terminal flag, so
        // the caller can schedule its next wake-up.
        if (active >= config.globalMaxConcurrent()) {
            return new QueuePlan(null, nextRetry == Long.MAX_VALUE ? 0L : nextRetry, terminal);
        }
        List<DownloadTask> candidates = new ArrayList<>();
        int bestRank = Integer.MIN_VALUE;
        for (DownloadTask task : source) {
            if (!QueuePolicy.isEligible(task, now)) continue;
            if (running.getOrDefault(task.groupId(), 0) >= config.groupMaxConcurrent(task.groupId())) continue;
            int rank = PriorityPolicy.effectiveRank(task, now, config.agingIntervalMillis());
            // Only the top rank's tasks are kept, in input order, and a higher rank discards those
            // gathered so far; ranks 1, 3, 3 leave the two rank-3 tasks.
            if (rank > bestRank) {
                bestRank = rank;
                candidates.clear();
                candidates.add(task);
            } else if (rank == bestRank) {
                candidates.add(task);
            }
        }
        DownloadTask chosen = selectRoundRobin(candidates, bestRank);
        return new QueuePlan(chosen, nextRetry == Long.MAX_VALUE ? 0L : nextRetry, terminal);
    }

    public synchronized void reset() { lastGroupByRank.clear(); }

    private DownloadTask selectRoundRobin(List<DownloadTask> candidates, int rank) {
        if (candidates.isEmpty()) return null;
        List<String> groups = new ArrayList<>();
        for (DownloadTask task : candidates) {
            // Groups are kept in order of first appearance, without duplicates.
            if (!groups.contains(task.groupId())) groups.add(task.groupId());
        }
        String previous = lastGroupByRank.get(rank);
        int index = 0;
        if (previous != null) {
            int old = groups.indexOf(previous);
            // With groups [a, b, c], a previous b gives c, a previous c wraps to a, and an unknown
            // or missing previous gives a.
            if (old >= 0) index = (old + 1) % groups.size();
        }
        String selected = groups.get(index);
        lastGroupByRank.put(rank, selected);
        for (DownloadTask task : candidates) {
            // Within the chosen group, the earliest task in input order wins.
            if (selected.equals(task.groupId())) return task;
        }
        return candidates.get(0);
    }

    private static boolean isConcurrent(DownloadState state) {
        return state == DownloadState.RUNNING || state == DownloadState.VERIFYING;
    }
}
