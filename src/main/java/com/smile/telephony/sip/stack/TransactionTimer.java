/*
 * Periodic task that drives one transaction's timers until it terminates, then cancels itself and
 * removes the transaction from the stack: client transactions at once, others through a one-shot
 * copy scheduled 16 seconds later.
 */
package com.smile.telephony.sip.stack;

import java.util.TimerTask;

/**
 * Transaction定时器
 */
public class TransactionTimer extends TimerTask {
	private Transaction transaction;
	private SipStack sipStack;
	private boolean terminated;

	public TransactionTimer(Transaction transaction, SipStack sipStack)
	{
		this.transaction = transaction;
		this.sipStack = sipStack;
	}

	/**
	 * 实现TimerTask的run方法
	 */
	public void run()
	{
		if(terminated)
			sipStack.removeTransaction(transaction);
		else if(transaction.isTerminated())
		{
			cancel();
			if(transaction instanceof ClientTransaction)
				sipStack.removeTransaction(transaction);
			else
			{
				// 16s后清除transaction
				TransactionTimer watchdog = new TransactionTimer(transaction, sipStack);
				// This flag makes the delayed copy skip the timer logic and only remove the
				// transaction.
				watchdog.terminated = true;
				sipStack.timer.schedule(watchdog, 16000);
			}
		}
		else
			transaction.fireTimer();
	}
}
