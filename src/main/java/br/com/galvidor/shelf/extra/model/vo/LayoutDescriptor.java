/*
 * Describes a layout by type, cells per line, cell aspect ratio, margins, gutter and background,
 * with optional islands and card templates.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
    public String layoutType = null;
    public Integer cellsPerLine = null;
    public Float cellAspectRatio = null;
    public String lateralMargin = null;
    public String topMargin = null;
    public String gutter = null;
    public Integer backgroundColor = null;
    public Boolean useBackgroundImage = null;

    /**
     * Stays null, not empty, until a list is assigned, so callers must check for null before
     * iterating.
     */
    public List<IslandDescriptor> islands = null;
    public List<CardTemplateDescriptor> cardTemplates = null;

}
