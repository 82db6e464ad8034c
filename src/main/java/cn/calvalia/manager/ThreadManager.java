/*
 * Lazily creates one cached thread pool; the synchronized getter makes all callers share a single
 * instance.
 */
package cn.calvalia.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理: 长时间运行的任务放在长线程池里
 */
public class ThreadManager {

	private static ExecutorService longPool;

	public static synchronized ExecutorService getLongPool() {
		if (longPool == null) {
			longPool = Executors.newCachedThreadPool();
		}
		return longPool;
	}
}
