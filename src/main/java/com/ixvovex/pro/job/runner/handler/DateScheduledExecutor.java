package com.ixvovex.pro.job.runner.handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a replacement for {@link java.util.concurrent.ScheduledExecutorService} which uses {@link Date}s to trigger
 */
class DateScheduledExecutor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(DateScheduledExecutor.class);

	private enum ExecuteResult { REPEAT, DONE } // Result of runnable
	
	private static class ScheduledRunnable implements Comparable<ScheduledRunnable> {
		private final String type;
		private final String id;
		private final Date date;			// When to execute
		private final int  queueOrder;		// Order in which it was queued
		private final Runnable runnable;	// Runnable to execute
		private final int fixedRate;		// When > 0; the number of ms between executions
		/**
		 * Only read or written while holding mtxState.
		 */
		private boolean cancelled;			// Set by cancel while the runnable is taken from the queue to run
		
		public ScheduledRunnable(String type, String id, Date date, int queueOrder, Runnable runnable, int fixedRate) {
			this.type = type;
			this.id = id;
			this.date = date;
			this.queueOrder = queueOrder;
			this.runnable = runnable;
			this.fixedRate = fixedRate;
		}

		@Override
		public int compareTo(ScheduledRunnable o) {
			// Orders by date first, so the head of the priority queue is always the earliest due
			// entry.
			int result = date.compareTo(o.date);
			if (result == 0) { 
				// More recently queued sessions with the exact same timestamp should compare as higher to keep sessions with the same timestamp in FIFO order 
				return queueOrder - o.queueOrder;
			} else {
				return result;
			}
		}
		
		// Execute runnable and return what to do with scheduled runnable next
		ExecuteResult execute() {

			logger.debug("starting '{}' with id '{}'", type, id);
			try {
				// Exceptions are logged and swallowed so one failing runnable cannot end the
				// executor thread; Errors still propagate.
				runnable.run(); 
			} catch(Exception ex) {
				logger.error("error '" + type + "' with id '" + id +"': ", ex);
			}
			logger.debug("finished '{}' with id '{}'", type, id);
			
			// Repeat depends only on fixedRate, so a fixed-rate task that throws is still
			// rescheduled.
			if (fixedRate > 0) { 
				return ExecuteResult.REPEAT; 
			} else {
				return ExecuteResult.DONE;
			}
		}		
	}
	
	/**
	 * A fair lock that guards the queue, keepRunning, queueOrderEntry, runningScheduledRunnables
	 * and each entry's cancelled flag.
	 */
	private final ReentrantLock mtxState = new ReentrantLock(true);
	private final Condition cndState  = mtxState.newCondition();

    // Execution thread
	private Thread executeThread;
    
	// Priority queue for remembering which tasks to execute
	private final PriorityQueue<ScheduledRunnable> priorityQueue = new PriorityQueue<ScheduledRunnable>();
	private boolean keepRunning = false;
	
	private int queueOrderEntry = 1;

	// Runnables taken from the priority queue and being run outside the lock
	private List<ScheduledRunnable> runningScheduledRunnables = new ArrayList<ScheduledRunnable>();
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through the synchronized format
	 * method.
	 */
	private static final SimpleDateFormat scheduledTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static synchronized String format(Date date) {
		return scheduledTimeFormat.format(date);
	}

    public DateScheduledExecutor() {
    }

    /**
     * Start this executor; only valid to call when not already started
     */
    void start() {
        logger.info("start");
        mtxState.lock();
        try {
        	if (executeThread != null) {
        		throw new IllegalStateException("DateScheduledExecutor is already running");
        	} else {
	    		// keepRunning is set after the thread starts, but the new thread blocks on
	    		// mtxState in run() until this lock is released, so it always sees true.
	    		executeThread = new Thread(this);
	    		executeThread.start();
	        	keepRunning = true;
        	}
        } finally {
        	mtxState.unlock();
        }
    }

    /**
     * Stop this executor; only valid to call when started
     */
    void stop() {
        logger.info("stop");
        mtxState.lock();
        try {
        	if (executeThread == null) {
        		throw new IllegalStateException("DateScheduledExecutor is not running");
        	} else {
	        	keepRunning = false;
	            cndState.signalAll(); // Signal thread to terminate
        	}
        } finally {
        	mtxState.unlock();
        }
    	// Join happens outside the lock: the worker must reacquire mtxState to leave await and its
    	// loop, so joining while holding it would deadlock.
    	try {
			executeThread.join(); // Wait for current task in progress to complete
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// On interrupt executeThread stays set, so start keeps refusing and stop can be called
			// again.
			return;
		}
    	executeThread = null;
    }

    /**
     * Submit a command to asynchronously run immediately
     * 
     * @param type useful type for logging purposes
     * @param id id of runnable to schedule
     * @param command to execute
     */
    public void submit(String type, String id, Runnable command) {
        // Date(0) sorts before any real time, so the entry runs on the next loop pass, FIFO among
        // other Date(0) entries.
        schedule(new Date(0), type, id, command); // Schedule it for the 'first possible' time, i.e. "0"
    }
    
    /**
     * Schedule the given {@code command} to run at the indicated {@code when}
     * @param when when to run
     * @param type useful type for logging purposes
     * @param id id of runnable to schedule; this can be freely chosen, but the same id cannot be used for two different types
     * @param command to execute
     */
    public void schedule(Date when, String type, String id, Runnable command) {
    	logger.debug("scheduling '{}' with id '{}' to run at '{}'", type, id, format(when));
    	
    	mtxState.lock();
    	try {
    		// A fixedRate of -1 marks a one-shot entry.
    		priorityQueue.add(new ScheduledRunnable(type, id, when, ++queueOrderEntry, command, -1));
    		cndState.signalAll(); // Signal thread to re-evaluate next entry
    	} finally {
    		mtxState.unlock();
    	}    	
    }
    
    /**
     * Schedule the given {@code task} to be run repeatedly.
     * 
     * @param msInitialDelay  the time to delay first execution
     * @param msInterval      the period between successive executions
     * @param type            useful type for logging purposes
     * @param id              id of runnable to schedule; this can be freely chosen, but the same id cannot be used for two different types
     * @param command         to execute
     * @throws IllegalArgumentException when msInitialDelay < 0 or msInterval <= 0
     */
    public void scheduleFixedRate(int msInitialDelay, int msInterval, String type, String id, Runnable command) {    	            
        
        if (msInitialDelay < 0) {
        	throw new IllegalArgumentException("msInitialDelay should >= 0");
        }
        if (msInterval <= 0) {
        	throw new IllegalArgumentException("msInterval should > 0");
        }
    	
        logger.debug("scheduling '{}' with id '{}' to run at a fixed interval of {} ms with an initial delay of {} ms", type, id, msInterval, msInitialDelay);
        
    	mtxState.lock();
    	try {
    		Date when = null;
    		if (msInitialDelay == 0) {
    			when = new Date(0);
			} else {
				when = new Date(new Date().getTime() + msInitialDelay);
			}
    		priorityQueue.add(new ScheduledRunnable(type, id, when, ++queueOrderEntry, command, msInterval));
    		cndState.signalAll(); // Signal thread to re-evaluate next entry
    	} finally {
    		mtxState.unlock();
    	}
    }

    /**
     * Cancel a submitted or scheduled runnable
     * @param type type of runnable to cancel
     * @param id   id of runnable to cancel
     * @return true on success
     */
	public boolean cancel(String type, String id) {
		logger.info("cancelling '{}' with id '{}'", type, id);
		ScheduledRunnable cancelledRunnable = null;
		
    	mtxState.lock();
    	try {    	
    		// Rebuilds the queue without every matching entry; if several match, the last one is
    		// reported.
    		List<ScheduledRunnable> listScheduledRunnable = new ArrayList<ScheduledRunnable>();
    		listScheduledRunnable.addAll(priorityQueue);
    		priorityQueue.clear();
    		for (ScheduledRunnable sr : listScheduledRunnable) {
    			if (sr.id.equals(id) && sr.type.equals(type)) {
    				cancelledRunnable = sr;
    			} else {
    				priorityQueue.add(sr);
    			}
    		}
    		for (ScheduledRunnable sr : runningScheduledRunnables) {
    			// A running fixed-rate entry is not interrupted; the flag only stops runScheduled
    			// from requeueing it.
    			if (sr.fixedRate > 0 && !sr.cancelled && sr.id.equals(id) && sr.type.equals(type)) {
    				sr.cancelled = true; // Running now: do not repeat it
    				cancelledRunnable = sr;
    			}
    		}
    		cndState.signalAll(); // Signal thread to wake up and re-evaluate priority queue
    	} finally {
    		mtxState.unlock();
    	}
    	
    	if (cancelledRunnable != null) {
    		logger.info("succesfully cancelled '{}' with id '{}', which was about to run at '{}'", cancelledRunnable.type, cancelledRunnable.id, format(cancelledRunnable.date));
    	} else {
    		logger.warn("could not find '{}' with id '{}' to cancel", type, id);
    	}
    	
    	return cancelledRunnable != null;
	}
	
	/**
	 * Main execution loop
	 */
    @Override
    public void run() {
       	Thread.currentThread().setName("DateScheduledExecutor");
        mtxState.lock();        
        logger.info("started");
        try {
            // After stop, entries still in the queue are left unrun.
            while (keepRunning) {
            	if (priorityQueue.isEmpty()) {
            		// Safe only while empty, since there is no queued entry to compare the
            		// restarted order against.
            		queueOrderEntry = 1; // Reset queue order entry to 1 while the queue is empty
            		try {
            			cndState.await();  // Empty queue: wait for new entry to be queued
            		} catch (InterruptedException e) {
            			// Ignore
            		}
            	} else {
            		try {
            			// Returns on signal, deadline or spurious wakeup; the checks below cope
            			// with all three. A Date(0) head returns at once.
            			cndState.awaitUntil(priorityQueue.peek().date); // Wait until next date or new entry was queued
            		} catch (InterruptedException e) {
            			// Ignore
            		}
            	}
            	
            	// Skips running when woken by stop.
            	if (keepRunning && !priorityQueue.isEmpty()) {
            		// Collect all runnables whose date has passed and run them outside the lock
            		List<ScheduledRunnable> listScheduledRunnable = new ArrayList<ScheduledRunnable>(); 
            		Date now = new Date();
            		// Strictly before now, so an entry due exactly now waits for the next pass.
            		while(!priorityQueue.isEmpty() && priorityQueue.peek().date.before( now )) {
            			listScheduledRunnable.add(priorityQueue.poll());
            		}
            		if (!listScheduledRunnable.isEmpty()) {
            			// Published so cancel can flag repeating entries of this batch while the
            			// lock is released.
            			runningScheduledRunnables = listScheduledRunnable;
            			// Running outside the lock keeps schedule and cancel from blocking on long
            			// tasks; the lock is retaken before the outer finally unlocks it.
            			mtxState.unlock();
            			try {
            				runScheduled(listScheduledRunnable);
            			} finally {
            				mtxState.lock();
            				runningScheduledRunnables = new ArrayList<ScheduledRunnable>();
            			}
            		}
            	}            	
            }
	    } finally {	    	
	       	mtxState.unlock();
	    }
        logger.info("stopped");
    }

    // Execute all runnables, queuing the next fixed-rate execution time if appropriate
	private void runScheduled(List<ScheduledRunnable> listScheduledRunnable) {
		for (ScheduledRunnable sr: listScheduledRunnable) {
			long start = System.currentTimeMillis();
			ExecuteResult er = sr.execute();
			long duration = System.currentTimeMillis() - start;
			if (duration > 5000 || er == ExecuteResult.REPEAT) { // Only log for long durations or repeat tasks 
                logger.info("running '{}' with id '{}' took {} ms", sr.type, sr.id, duration);
			}
			if (er == ExecuteResult.REPEAT) {
				// The cancelled check and requeue happen under one lock, so cancel either sets the
				// flag first or finds the new queue entry. scheduleFixedRate relocks the reentrant
				// lock.
				mtxState.lock();
				try {
					if (!sr.cancelled) { // Next run a fixed rate after this one started
						// Example: fixedRate 1000 and duration 300 give a 700 ms delay; duration
						// 1500 gives 0, which means Date(0) and a run on the next pass.
						scheduleFixedRate((int) Math.max(0, sr.fixedRate - duration), sr.fixedRate, sr.type, sr.id, sr.runnable);
					}
				} finally {
					mtxState.unlock();
				}
			}
		}
	}

}
