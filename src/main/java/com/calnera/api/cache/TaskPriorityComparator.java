/*
 * Compares queued tasks by the priority number TaskExecutor maps to each request's DataFormat, so
 * lower numbers sort first.
 */
package com.calnera.api.cache;

import java.util.Comparator;

class TaskPriorityComparator implements Comparator {
	public int comparePriority(Runnable t1, Runnable t2) {
		// Tasks other than DownloadFuture compare as equal; for xml (0) against image (2) the
		// result is -2, putting the xml task first.
		if (t1 instanceof DownloadFuture && t2 instanceof DownloadFuture) {
			final DownloadRunnable d1 = ((DownloadFuture) t1).getRequest();
			final DownloadRunnable d2 = ((DownloadFuture) t2).getRequest();
			final int p1 = (Integer) TaskExecutor.priorities.get(d1.request.type);
			final int p2 = (Integer) TaskExecutor.priorities.get(d2.request.type);
			return p1 - p2;
		}
		return 0;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return comparePriority((Runnable) object1, (Runnable) object2);
	}
}
