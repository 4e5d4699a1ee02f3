/*
 * Abstract content base that adds a root File and the isTrustedContent flag, both null until
 * assigned.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {
    public File root = null;
    public Boolean isTrustedContent = null;
}
