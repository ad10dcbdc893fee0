package com.ixvovex.pro.data.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;

/**
 * Basic JPA operations for the entity type given as the type argument of the concrete DAO.
 */
public abstract class GenericDao<T> {

	@PersistenceContext
	protected EntityManager em;

	protected Class<T> type;

	@SuppressWarnings("unchecked")
	protected GenericDao() {
		// walk up from the concrete DAO (or a class proxy of it) to the first superclass with a concrete type argument
		for (Class<?> c = getClass(); c != null && type == null; c = c.getSuperclass()) {
			Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType && ((ParameterizedType) superType).getActualTypeArguments()[0] instanceof Class) {
				type = (Class<T>) ((ParameterizedType) superType).getActualTypeArguments()[0];
			}
		}
	}

	public T find(final Object id) {
		return em.find(type, id);
	}

	public Optional<T> findOptional(final Object id) {
		return Optional.ofNullable(find(id));
	}

	Optional<T> getSingle(final List<T> list, final String description) {
		if (list.size() > 1) {
			throw new IllegalStateException("Found " + list.size() + " " + type.getSimpleName() + " entries for " + description);
		}
		return list.stream().findFirst();
	}

	public T create(final T entity) {
		em.persist(entity);
		return entity;
	}

	/**
	 * Merges the entity and flushes, so that the returned entity carries the new version.
	 */
	public T update(final T entity) {
		T merged = em.merge(entity);
		em.flush();
		return merged;
	}

	public void delete(final Object id) {
		T entity = find(id);
		if (entity != null) {
			em.remove(entity);
		}
	}
}
