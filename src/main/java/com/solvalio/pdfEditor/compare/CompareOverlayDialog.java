/*
 * Builds a non-modal settings dialog for comparing two documents. It offers a view choice of
 * overlay, document A or document B, page choosers for A and B with value labels beside them, X/Y
 * offset, rotation and scale spinners, a red notice label with help and reset, and side-by-side,
 * export and close buttons. Each control is made lazily by its getter and cached, and getMainPanel
 * assembles them into nested MigLayout panels once, so a later getter call returns the same
 * component that is on screen. No listeners are attached here; the public getters let other code
 * read values and wire actions after create returns.
 */
package com.solvalio.pdfEditor.compare;

import com.solvalio.pdf.common.CommonStrings;
import com.solvalio.pdf.common.ScreenScale;
import com.solvalio.pdf.common.ViewerOptions;
import com.solvalio.pdf.gui.BaseDialog;
import com.solvalio.pdf.gui.ButtonBar;
import com.solvalio.pdf.gui.HelpLabel;
import com.solvalio.pdfNotes.support.NotesStrings;
import com.solvalio.pdfNotes.widgets.PageChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class CompareOverlayDialog extends BaseDialog {
	private static final String TAG_SIDE_BY_SIDE = "tag side by side";
	private static final String TAG_EXPORT = "tag export";
	
	private JPanel contentPanel;
	private JPanel viewPanel;
	private JPanel overlayPanel;
	private JRadioButton docARadio;
	private JRadioButton docBRadio;
	private JRadioButton overlayRadio;
	private ButtonGroup radioGroup;
	private JLabel docAValueLabel;
	private PageChooser docAPageChooser;
	private JLabel docBValueLabel;
	private PageChooser docBPageChooser;
	private JSpinner xSpinner;
	private JSpinner ySpinner;
	private JSpinner rotateSpinner;
	private JSpinner scaleSpinner;
	private HelpLabel pageHelpLabel;
	private JLabel pagesHiddenLabel;
	private JButton resetButton;
	private JButton sideBySideButton;
	private JButton exportButton;
	private JButton closeButton;

	private CompareOverlayDialog(Frame owner) {
		super(owner);
		initDialog();
	}
	
	private CompareOverlayDialog(Dialog owner) {
		super(owner);
		initDialog();
	}
	
	/**
	 * Picks the constructor that matches the owner's type, so the dialog is owned by a frame or a
	 * dialog; any other owner gives an unowned dialog. For Swing owners, a Point stored under the
	 * viewer's dialog-location key on the owner's root pane takes priority. Plain AWT owners, or
	 * Swing owners without that property, get an offset of 10 px right and 120 px down, e.g. an
	 * owner at (200, 100) places the dialog at (210, 220).
	 */
	public static CompareOverlayDialog create(Window owner) {
		CompareOverlayDialog dlg;
		Point loc = null;
		if (owner instanceof Frame) {
			dlg = new CompareOverlayDialog((Frame) owner);
			if(owner instanceof JFrame) {
				JFrame ownerFrame = (JFrame)owner;
				loc = (Point)ownerFrame.getRootPane().getClientProperty(ViewerOptions.getDialogLocationKey());
			}
		} else if (owner instanceof Dialog) {
			dlg = new CompareOverlayDialog((Dialog) owner);
			if(owner instanceof JDialog) {
				JDialog ownerDialog = (JDialog)owner;
				loc = (Point)ownerDialog.getRootPane().getClientProperty(ViewerOptions.getDialogLocationKey());
			}
		} else {
			dlg = new CompareOverlayDialog((Frame) null);
		}

		if(loc != null) {
			dlg.setLocation(loc);
		} else {
			dlg.setLocation(owner.getX() + 10, owner.getY() + 120);
		}
		return dlg;
	}

	private void initDialog() {
		// Non-modal so the owner window stays usable while the dialog is open; DISPOSE_ON_CLOSE
		// releases it on close, so a fresh dialog must come from create.
		setModal(false);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Window decoration hints, stored as root pane client properties for the look and feel to
		// read.
		getRootPane().putClientProperty("Window.style", "small");
		getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
		
		setTitle(NotesStrings.instance.getString("CompareOverlay")); //$NON-NLS-1$

		setContentPane(getMainPanel());
		// pack runs after the content pane is set so the non-resizable window takes the preferred
		// size of the finished layout.
		pack();
	}
	
	/**
	 * Builds the whole tree on the first call only: view panel, overlay settings panel, then a
	 * ButtonBar across the full width. Each add goes through a lazy getter, so this one call
	 * creates every control. The tag strings are handed to ButtonBar along with each button.
	 */
	public JPanel getMainPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new MigLayout("fill")); //$NON-NLS-1$
			contentPanel.add(getViewPanel(), "wrap, grow"); //$NON-NLS-1$
			contentPanel.add(getOverlayPanel(), "wrap, grow"); //$NON-NLS-1$
			ButtonBar panel = ButtonBar.create();
			panel.addButton(getSideBySideButton(), TAG_SIDE_BY_SIDE);
			panel.addButton(getExportButton(), TAG_EXPORT);
			panel.addButton(getCloseButton(), "tag cancel");
			contentPanel.add(panel, "growx, span"); //$NON-NLS-1$
		}
		return contentPanel;
	}
	
	private JPanel getViewPanel() {
		if (viewPanel == null) {
			viewPanel = new JPanel(new MigLayout("fillx")); //$NON-NLS-1$
			viewPanel.setBorder(BorderFactory.createTitledBorder(NotesStrings.instance.getString("View"))); //$NON-NLS-1$

			// Adding the radios creates them and joins them to the shared group, so at most one
			// view can be selected; none is selected here.
			viewPanel.add(getOverlayRadio());
			viewPanel.add(getDocARadio());
			viewPanel.add(getDocBRadio(), "wrap"); //$NON-NLS-1$
			viewPanel.add(new JLabel("* " + NotesStrings.instance.getString("OverlayFieldsAnnots")), "span"); //$NON-NLS-1$
		}
		return viewPanel;
	}
	
	private JPanel getOverlayPanel() {
		if (overlayPanel == null) {
			overlayPanel = new JPanel(new MigLayout("wrap", "[fill]")); //$NON-NLS-1$
			overlayPanel.setBorder(new TitledBorder(NotesStrings.instance.getString("OverlaySettings"))); //$NON-NLS-1$
			
			// A bare wrap follows the column spec, giving three cells per row: caption, value
			// label and page chooser, with push moving the chooser to the right edge.
			JPanel docPagesPanel = new JPanel(new MigLayout("wrap, ins 0", "[][]push[]15"));
			docPagesPanel.add(new JLabel(NotesStrings.instance.getString("DocA") + ": ")); //$NON-NLS-1$
			// The ! fixes the minimum, preferred and maximum width, so a long value cannot widen
			// the row; at a scale factor of 1.5 the constraint reads w 225!.
			docPagesPanel.add(getDocAValueLabel(), "w " + (int)(150 * ScreenScale.getFactor()) + "!"); //$NON-NLS-1$
			docPagesPanel.add(getDocAPageChooser());
			docPagesPanel.add(new JLabel(NotesStrings.instance.getString("DocB") + ": ")); //$NON-NLS-1$
			docPagesPanel.add(getDocBValueLabel(), "w " + (int)(150 * ScreenScale.getFactor()) + "!"); //$NON-NLS-1$
			docPagesPanel.add(getDocBPageChooser());
			overlayPanel.add(docPagesPanel, "wrap");
			
			// Five columns: two label and spinner pairs split by a gap of at least 20 that grows,
			// plus a last column for the percent sign. The sg sp size group gives both spinner
			// columns the same width.
			JPanel settingsPanel = new JPanel(new MigLayout("wrap, ins 0", "20[right][sg sp, fill]20:push[right][sg sp, fill][]"));
			settingsPanel.add(new JLabel("X:")); //$NON-NLS-1$
			settingsPanel.add(getXSpinner());
			settingsPanel.add(new JLabel("Rotate:")); //$NON-NLS-1$
			// This explicit wrap ends the first row after four cells, so the percent column stays
			// empty in that row.
			settingsPanel.add(getRotateSpinner(), "wrap");
			settingsPanel.add(new JLabel("Y:")); //$NON-NLS-1$
			settingsPanel.add(getYSpinner());
			settingsPanel.add(new JLabel("Scale:")); //$NON-NLS-1$
			settingsPanel.add(getScaleSpinner());
			settingsPanel.add(new JLabel("%"), "gapright 0"); //$NON-NLS-1$
			overlayPanel.add(settingsPanel);
			
			// Notice label and help label on the left, with the reset button pushed to the right
			// edge.
			JPanel errorPanel = new JPanel(new MigLayout("wrap, ins 0", "20[][]push[]15"));
			errorPanel.add(getPagesHiddenLabel());
			errorPanel.add(getPageHelpLabel());
			errorPanel.add(getResetButton());
			overlayPanel.add(errorPanel);
		}
		return overlayPanel;
	}
	
	public JLabel getDocAValueLabel() {
		if (docAValueLabel == null) {
			docAValueLabel = new JLabel();
		}
		return docAValueLabel;
	}
	
	public JLabel getDocBValueLabel() {
		if (docBValueLabel == null) {
			docBValueLabel = new JLabel();
		}
		return docBValueLabel;
	}
	
	public PageChooser getDocAPageChooser() {
		if (docAPageChooser == null) {
			docAPageChooser = new PageChooser(false);
		}
		return docAPageChooser;
	}
	
	public PageChooser getDocBPageChooser() {
		if (docBPageChooser == null) {
			docBPageChooser = new PageChooser(false);
		}
		return docBPageChooser;
	}
	
	public JSpinner getXSpinner() {
		if (xSpinner == null) {
			// Starts at 0 and ranges from -1000 to 1000 in steps of 0.5; the Y spinner uses an
			// identical model.
			xSpinner = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
		}
		return xSpinner;
	}
	
	public JSpinner getYSpinner() {
		if (ySpinner == null) {
			ySpinner = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
		}
		return ySpinner;
	}
	
	public JSpinner getRotateSpinner() {
		if (rotateSpinner == null) {
			// Allows a full turn either way, from -360 to 360.
			rotateSpinner = new JSpinner(new SpinnerNumberModel(0.0, -360.0, 360.0, 0.5));
		}
		return rotateSpinner;
	}
	
	public JSpinner getScaleSpinner() {
		if (scaleSpinner == null) {
			// Scale in percent, matching the % label: starts at 100 and is limited to 1 through
			// 999.
			scaleSpinner = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 999.0, 0.5));
		}
		return scaleSpinner;
	}
	
	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(CommonStrings.instance.getString("Close"));
		}
		return closeButton;
	}
	
	public JRadioButton getDocARadio() {
		if (docARadio == null) {
			docARadio = new JRadioButton(NotesStrings.instance.getString("DocA"));
			// Joining the group on creation ensures each radio is exclusive with the others,
			// whatever order the getters run in.
			getRadioGroup().add(docARadio);
		}
		return docARadio;
	}
	
	public JRadioButton getDocBRadio() {
		if (docBRadio == null) {
			docBRadio = new JRadioButton(NotesStrings.instance.getString("DocB"));
			getRadioGroup().add(docBRadio);
		}
		return docBRadio;
	}
	
	public JRadioButton getOverlayRadio() {
		if (overlayRadio == null) {
			overlayRadio = new JRadioButton(NotesStrings.instance.getString("Overlay"));
			getRadioGroup().add(overlayRadio);
		}
		return overlayRadio;
	}
	
	public ButtonGroup getRadioGroup() {
		// Created on demand so whichever radio getter runs first still finds a group to join.
		if (radioGroup == null) {
			radioGroup = new ButtonGroup();
		}
		return radioGroup;
	}
	
	public JLabel getPageHelpLabel() {
		if (pageHelpLabel == null) {
			pageHelpLabel = new HelpLabel(NotesStrings.instance.getString("PageHelp"));
		}
		return pageHelpLabel;
	}
	
	public JLabel getPagesHiddenLabel() {
		if (pagesHiddenLabel == null) {
			pagesHiddenLabel = new JLabel(NotesStrings.instance.getString("PagesHidden"));
			// Red text marks this label as a warning.
			pagesHiddenLabel.setForeground(Color.red);
		}
		return pagesHiddenLabel;
	}
	
	public JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton(NotesStrings.instance.getString("Reset"));
		}
		return resetButton;
	}

	public JButton getSideBySideButton() {
		if (sideBySideButton == null) {
			sideBySideButton = new JButton(NotesStrings.instance.getString("SideBySide"));
			sideBySideButton.setToolTipText(NotesStrings.instance.getString("SideBySideTooltip"));
		}
		return sideBySideButton;
	}

	public JButton getExportButton() {
		if (exportButton == null) {
			exportButton = new JButton(CommonStrings.instance.getString("Export"));
			exportButton.setToolTipText(NotesStrings.instance.getString("ExportTooltip"));
		}
		return exportButton;
	}
}
