package com.cyvevo.bookland.models;

/**
 * The signed-in user's name and balance.
 */
public class AccountInfo implements Cloneable {

	private String username;
	private Money balance;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Money getBalance() {
		return balance;
	}

	public void setBalance(Money balance) {
		this.balance = balance;
	}

	/**
	 * The copy has its own Money, so changing one balance leaves the other.
	 */
	@Override
	public AccountInfo clone() {
		AccountInfo copy = new AccountInfo();
		copy.username = username;
		copy.balance = balance == null ? null : new Money(balance.getAmount(), balance.getCurrency());
		return copy;
	}

	@Override
	public String toString() {
		return "AccountInfo [username=" + username + ", balance=" + balance + "]";
	}
}
