package com.solvalio.pdfNotes;

/**
 * How a viewer shows its grid; the viewer keeps these and hands them on to viewers made from it.
 */
public class GridSettings {
}
