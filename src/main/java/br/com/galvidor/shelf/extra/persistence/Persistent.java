/*
 * Contract for objects that save themselves and have an optional post-construction step.
 */
package br.com.galvidor.shelf.extra.persistence;

import java.sql.SQLException;

public interface Persistent {
	void persist() throws SQLException;
	void postConstruct();
	boolean shouldPostConstruct();
}
