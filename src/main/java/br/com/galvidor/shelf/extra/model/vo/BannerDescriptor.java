/*
 * Content descriptor that adds only a tap action string, which stays null until set.
 */
package br.com.galvidor.shelf.extra.model.vo;

public class BannerDescriptor extends ContentDescriptor {

    public String tapAction = null;
}
