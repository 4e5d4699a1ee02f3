/*
 * Entity descriptor that adds only a lastModified string, null until set.
 */
package br.com.galvidor.shelf.extra.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {
	public String lastModified = null;
}
