// Stand-in for the host application's data dictionary: names, tables and palette (see README, "Stand-ins").
package com.scigress.chemicalsample.datadictionary;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import com.scigress.chemicalsample.*;

/** The NameID registry, the table identifiers with their names and classes, and the colour palette. */
public class DataDictionary {
	// The registry comes first: the singleton and the NameID constants below need it.
	private static final Map<String, NameID> s_names = new HashMap<String, NameID>();
	private static final DataDictionary s_instance = new DataDictionary();

	public static final TableID ATOMID = new TableID("atom", Atoms.class);
	public static final TableID BONDID = new TableID("bond", Bonds.class);
	public static final TableID QUANTUMBONDID = new TableID("quantum_bond", QuantumBonds.class);
	public static final TableID ATOMVIEWID = new TableID("atom_view", AtomView.class);
	public static final TableID BONDVIEWID = new TableID("bond_view", BondView.class);
	public static final TableID QUANTUMBONDVIEWID = new TableID("quantum_bond_view", QuantumBondView.class);
	public static final TableID WINDOWVIEWID = new TableID("window_view", WindowView.class);
	public static final TableID MOLECULEVIEWID = new TableID("molecule_view", MoleculeView.class);
	public static final TableID GROUPID = new TableID("group", Groups.class);
	public static final TableID GROUPVIEWID = new TableID("group_view", SamplePart.class);
	public static final TableID ATOMDISTANCEID = new TableID("atom_distance", DistanceLabel.class);
	public static final TableID BONDANGLEID = new TableID("bond_angle", GeometryLabel.class);
	public static final TableID DIHEDRALID = new TableID("dihedral", GeometryLabel.class);
	public static final TableID IMPROPERTORSIONID = new TableID("improper_torsion", GeometryLabel.class);
	public static final TableID GEOMLABELVIEWID = new TableID("geom_label_view", GeomLabelView.class);
	public static final TableID SUPERPOSITIONID = new TableID("superposition", SuperpositionLabel.class);
	public static final TableID CALCULATIONID = new TableID("calculation", CalculationHistory.class);
	public static final TableID ORBITALID = new TableID("orbital", Orbitals.class);
	public static final TableID CRYSTALID = new TableID("crystal", Crystals.class);
	public static final TableID GRAPHICSFILEID = new TableID("graphics_file", GraphicsFiles.class);
	public static final TableID GRAPHICSFILEVIEWID = new TableID("graphics_file_view", SurfaceView.class);
	public static final TableID TRAJECTORYID = new TableID("trajectory", TrajectoryPart.class);
	public static final TableID TRAJECTORYVIEWID = new TableID("trajectory_view", TrajectoryView.class);
	public static final TableID VIBRATIONALLEVELID = new TableID("vibrational_level", VibrationalLevelPart.class);
	public static final TableID MDBOXID = new TableID("md_box", MDBoxPart.class);
	public static final TableID MOLECULEGUNID = new TableID("molecule_gun", MoleculeGunPart.class);
	public static final TableID COLORLEGENDID = new TableID("color_legend", ColorLegendPart.class);
	public static final TableID CONNECTORID = new TableID("connector", Connectors.class);

	/** Every table, for lookups by name. */
	public static final TableID[] ALL_TABLES = { ATOMID, BONDID, QUANTUMBONDID, ATOMVIEWID, BONDVIEWID,
			QUANTUMBONDVIEWID, WINDOWVIEWID, MOLECULEVIEWID, GROUPID, GROUPVIEWID, ATOMDISTANCEID, BONDANGLEID,
			DIHEDRALID, IMPROPERTORSIONID, GEOMLABELVIEWID, SUPERPOSITIONID, CALCULATIONID, ORBITALID, CRYSTALID,
			GRAPHICSFILEID, GRAPHICSFILEVIEWID, TRAJECTORYID, TRAJECTORYVIEWID, VIBRATIONALLEVELID, MDBOXID,
			MOLECULEGUNID, COLORLEGENDID, CONNECTORID };

	/** Distance-label subtypes. */
	public static final NameID H_BOND = s_instance.getOrMakeNameID("h_bond");
	public static final NameID BUMP = s_instance.getOrMakeNameID("bump");
	public static final NameID SALT_BRIDGE = s_instance.getOrMakeNameID("salt_bridge");
	public static final NameID AROMATIC_INTERACTION = s_instance.getOrMakeNameID("aromatic_interaction");

	private static final float[][] s_palette = { { 1f, 1f, 1f }, { .6f, .6f, .6f }, { 1f, 1f, 0f }, { 1f, 0f, 0f },
			{ 0f, 1f, 1f }, { 0f, 1f, 0f }, { .2f, .4f, 1f }, { 1f, 0f, 1f }, { 1f, .5f, 0f }, { 1f, .4f, .4f },
			{ .6f, .2f, .8f }, { .6f, .4f, .2f }, { 0f, .5f, 0f }, { 0f, 0f, .5f }, { .5f, .5f, 0f }, { 0f, 0f, 0f } };

	private DataDictionary() {
	}

	public static DataDictionary getInstance() {
		return s_instance;
	}

	public NameID getOrMakeNameID(String name) {
		synchronized (s_names) {
			return s_names.computeIfAbsent(name, NameID::new);
		}
	}

	public String getTableName(TableID table) {
		return table.getName();
	}

	/** A fresh copy of the 16 palette colours. */
	public Color[] getColorPalette() {
		Color[] colors = new Color[s_palette.length];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new Color(s_palette[i][0], s_palette[i][1], s_palette[i][2]);
		}
		return colors;
	}

	public static float[] indexedColor(int i) {
		return s_palette[Math.floorMod(i, s_palette.length)].clone();
	}

	/** The palette index nearest in RGB (components 0..1). */
	public static int nearestColorID(float[] rgb) {
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < s_palette.length; i++) {
			double distance = 0;
			for (int k = 0; k < 3; k++) {
				distance += (s_palette[i][k] - rgb[k]) * (s_palette[i][k] - rgb[k]);
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/** The same for 16-bit components (0..65535). */
	public static int nearestColorID(int r, int g, int b) {
		return nearestColorID(new float[] { r / 65535f, g / 65535f, b / 65535f });
	}

	/** Hue 240° - 30°·step (blue to red), step clamped to 0..8, full saturation and value. */
	public static float[] rainbowColor(int step) {
		int clamped = Math.max(0, Math.min(8, step));
		Color c = Color.getHSBColor((240f - 30f * clamped) / 360f, 1f, 1f);
		return c.getRGBColorComponents(null);
	}
}
