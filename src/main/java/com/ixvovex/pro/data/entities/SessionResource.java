/*
 * JPA entity of a capacity-limited resource of an account. Capacity and current usage are nullable
 * Integers, and an optional parent is loaded eagerly through the parentId column. equals and
 * hashCode use the account id and name, never the generated id. A resource that is not yet
 * persisted therefore compares equal to a stored one with the same account and name.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

/**
 * A limited resource (licence) of an account; a resource may count towards a parent resource.
 */
@Entity
public class SessionResource {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Long accountId;

	private String name;

	/**
	 * Integer, so null means no capacity is set; unboxing a null capacity or usage in arithmetic
	 * throws NullPointerException.
	 */
	private Integer capacity;

	private Integer currentUsage;

	/**
	 * Eager fetch loads the parent, and its parent in turn, so the whole chain can be walked
	 * outside a transaction.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parentId")
	private SessionResource parent;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public void setCapacity(Integer capacity) {
		this.capacity = capacity;
	}

	public Integer getCurrentUsage() {
		return currentUsage;
	}

	public void setCurrentUsage(Integer currentUsage) {
		this.currentUsage = currentUsage;
	}

	public SessionResource getParent() {
		return parent;
	}

	public void setParent(SessionResource parent) {
		this.parent = parent;
	}

	// a resource is known by its account and name, whichever persistence context loaded it
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SessionResource)) {
			return false;
		}
		SessionResource other = (SessionResource) o;
		return Objects.equals(accountId, other.accountId) && Objects.equals(name, other.name);
	}

	/**
	 * Uses the same two fields as equals. Changing the name or account of a resource held in a
	 * HashSet leaves it stored under its old hash, where lookups no longer find it.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(accountId, name);
	}

	/**
	 * The parent is not printed, so a long chain of parents does not lengthen the message.
	 */
	@Override
	public String toString() {
		return "SessionResource{id=" + id + ", accountId=" + accountId + ", name='" + name + "', capacity=" + capacity
				+ ", currentUsage=" + currentUsage + '}';
	}
}
