/*
 * Applies preset drawing styles and colouring schemes to a chemical sample, one window at a time,
 * chosen by windowRef. The five general style methods fill the window's atom and bond attribute
 * objects and write them back with setInChemicalSample. They also hide a visible quantum-bond view
 * and then fire a table change event so views refresh. The colouring methods write ColorBy values
 * for selected atoms and bonds, or colour whole residues or connected atom branches with palette
 * indexes. The partial-charge and bond-order methods return false and change nothing when the
 * sample lacks the property they depend on.
 */
package com.dalvefen.visualization;

import com.scigress.Edition;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.AtomAttributes;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondAttributes;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondView;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.MoleculeView;
import com.scigress.chemicalsample.PDBDictionary;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.QuantumBondView;
import com.scigress.chemicalsample.QuantumBonds;
import com.scigress.chemicalsample.Residue;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.SequenceInterface;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

/**
 * Holds no mutable state, only static methods; every method except
 * canDisplayAsPartialChargeAndBondOrder takes the window reference whose attributes it reads and
 * writes.
 */
public class ChemicalSampleDisplayTypeSetter {
	   public static final int NONE=0,SINGLE_THREAD=1,THREADS=2,FLAT_RIBBON=3,SOLID_RIBBON=4
							,THREADED_SPOOLS=5,THREADED_PODS=6;

		// -------------------------------------------------
		public static void displayAsLines(ChemicalSample chemicalSample, PartRef windowRef) {
			// do atom attributes
			AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);
			// atoms to lines
			atomAttributes.setShapeType(4);
			atomAttributes.setLabelAtomNumber(0);
			atomAttributes.setLabelAlphaNumeric(0);
			atomAttributes.setLabelCharge(1);
			// The element symbol label is on only when the edition preference is JP; every other
			// edition gets 0 here.
			atomAttributes.setLabelSymbol((SCIGRESSPreferences.getEdition() == Edition.JP) ? 1 : 0);
			atomAttributes.setLabelPartialCharge(0);
			// Resetting ColorAtomsBy to 0 undoes the value 1 that displayAsPartialCharge sets for
			// the same window.
			atomAttributes.setColorAtomsBy(0);
			// update the visualization
			atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);

			// if quantum on, turn off quantum display
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			// The quantum view is touched only when the sample has quantum bonds and the view is
			// currently visible; after hiding it, every bond in the bonds table gets the USELECT
			// flag.
			if (quantumBonds != null) {
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				if (quantumBondView.isVisible()) {
					quantumBondView.setVisible(false);
					chemicalSample.getBondsTable().selectAll(SelFlag.USELECT);
				}
			}

			// do bond attributes
			BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
			// reasonable scalefactor
			double scaleFactor = 0.03;
			// Bond scale differs per style: 0.03 here, 0.17 for cylinders, 0.06 for lines only,
			// 0.1 for ball and cylinder, and 0.10 for space filling.
			bondAttributes.setScaleFactor(scaleFactor);
			// set to line bond drawtype
			bondAttributes.setDrawType(1);
			// Resetting scaleBy to 0 and visibility to true undoes the bond-order style, which
			// sets scaleBy 2 on bonds or hides ordinary bonds altogether.
			bondAttributes.setScaleBy(0);
			bondAttributes.setIsVisible(true);
			// update the visualization
			bondAttributes.setInChemicalSample(chemicalSample, windowRef);

			// Fired only after both atom and bond attributes have been written back, so listeners
			// refresh once with both changes in place.
			chemicalSample.fireAllTablesDataChanged();
		}

		// -------------------------------------------------
		public static void displayAsCylinders(ChemicalSample chemicalSample, PartRef windowRef) {
			// do atom attributes
			AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);
			atomAttributes.setLabelAtomNumber(0);
			atomAttributes.setLabelAlphaNumeric(0);
			atomAttributes.setLabelCharge(1);
			atomAttributes.setLabelSymbol(0);
			atomAttributes.setLabelPartialCharge(0);
			atomAttributes.setLabelAlphaNumeric(0);

			// Atoms at 0.113 stay thinner than the 0.17 bonds set below, so bonds dominate the
			// drawing.
			double scaleFactor = 0.113;
			atomAttributes.setScaleFactor(scaleFactor);
			atomAttributes.setScaleBy(0);
			atomAttributes.setIsVisible(true);
			atomAttributes.setColorAtomsBy(0);
			// atoms to no sphere
			atomAttributes.setShapeType(3);
			// update the visualization
			atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);

			// if quantum on, turn off quantum display
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			// Same quantum-view step as in displayAsLines.
			if (quantumBonds != null) {
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				if (quantumBondView.isVisible()) {
					quantumBondView.setVisible(false);
					chemicalSample.getBondsTable().selectAll(SelFlag.USELECT);
				}
			}
			// do bond attributes
			BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
			// reasonable scalefactor
			scaleFactor = 0.17;
			bondAttributes.setScaleFactor(scaleFactor);
			// set to fat bond drawtype
			bondAttributes.setDrawType(3);
			// Unlike the other general styles, this method does not set the bond scaleBy, so
			// whatever value the window had stays in force.
			bondAttributes.setIsVisible(true);

			// update the visualization
			bondAttributes.setInChemicalSample(chemicalSample, windowRef);
			chemicalSample.fireAllTablesDataChanged();
		}

		// -------------------------------------------------
		public static void displayAsLinesOnly(ChemicalSample chemicalSample, PartRef windowRef) {
			// do atom attributes
			AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);

			// Only labels and the atom scale factor change here; shape, sphere type, colouring
			// mode and atom visibility keep the values the window already had.
			atomAttributes.setLabelAtomNumber(0);
			atomAttributes.setLabelAlphaNumeric(0);
			atomAttributes.setLabelCharge(1);
			atomAttributes.setLabelPartialCharge(0);
			atomAttributes.setLabelSymbol(0);
			atomAttributes.setScaleFactor(0.04);
			// update the visualization
			atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);

			// if quantum turn off quantum display
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			// Same quantum-view step as in displayAsLines.
			if (quantumBonds != null) {
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				if (quantumBondView.isVisible()) {
					quantumBondView.setVisible(false);
					chemicalSample.getBondsTable().selectAll(SelFlag.USELECT);
				}
			}
			// do bond attributes
			BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
			// reasonable scalefactor
			double scaleFactor = 0.06;
			// Bonds at 0.06 are thicker than the 0.04 atom scale set above.
			bondAttributes.setScaleFactor(scaleFactor);
			// set to fat bond drawtype
			bondAttributes.setDrawType(3);
			bondAttributes.setScaleBy(0);
			bondAttributes.setIsVisible(true);
			// update the visualization
			bondAttributes.setInChemicalSample(chemicalSample, windowRef);

			chemicalSample.fireAllTablesDataChanged();
		}

		// -------------------------------------------------
		public static void displayAsBallCylinder(ChemicalSample chemicalSample, PartRef windowRef) {
			// do atom attributes
			AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);
			atomAttributes.setLabelAtomNumber(0);
			atomAttributes.setLabelAlphaNumeric(0);
			atomAttributes.setLabelCharge(1);
			atomAttributes.setLabelSymbol(0);
			atomAttributes.setLabelPartialCharge(0);
			atomAttributes.setLabelAlphaNumeric(0);

			// Atom scale 0.2 is twice the bond scale of 0.1 set below, giving balls wider than
			// their bonds.
			double scaleFactor = 0.2;
			atomAttributes.setScaleFactor(scaleFactor);
			atomAttributes.setScaleBy(0);
			atomAttributes.setColorAtomsBy(0);
			atomAttributes.setIsVisible(true);

			// set to full ball
			atomAttributes.setShapeType(0);
			atomAttributes.setSphereType(0);

			// update the visualization
			atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);

			// if quantum on, turn off quantum display
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			// Same quantum-view step as in displayAsLines.
			if (quantumBonds != null) {
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				if (quantumBondView.isVisible()) {
					quantumBondView.setVisible(false);
					chemicalSample.getBondsTable().selectAll(SelFlag.USELECT);
				}
			}
			// do bond attributes
			BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
			// reasonable scalefactor
			scaleFactor = 0.1;
			bondAttributes.setScaleFactor(scaleFactor);
			// set to fat bond drawtype
			bondAttributes.setDrawType(3);
			bondAttributes.setScaleBy(0);
			bondAttributes.setIsVisible(true);

			// update the visualization
			bondAttributes.setInChemicalSample(chemicalSample, windowRef);

			chemicalSample.fireAllTablesDataChanged();
		}

		// -------------------------------------------------
		public static void displayAsSpaceFilling(ChemicalSample chemicalSample, PartRef windowRef) {
			// do atom attributes
			AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);
			atomAttributes.setLabelAtomNumber(0);
			atomAttributes.setLabelAlphaNumeric(0);
			// Charge labels are off here, while the lines, cylinder and ball styles switch them
			// on.
			atomAttributes.setLabelCharge(0);
			atomAttributes.setLabelSymbol(0);
			atomAttributes.setLabelPartialCharge(0);
			atomAttributes.setScaleFactor(1.00);
			atomAttributes.setScaleBy(0);
			atomAttributes.setIsVisible(true);
			atomAttributes.setColorAtomsBy(0);
			atomAttributes.setShapeType(0);
			// Sphere type depends on the edition: 0 for JP and 3 for any other, whereas the ball
			// and cylinder style always uses 0.
			if (SCIGRESSPreferences.getEdition() == Edition.JP) {
				atomAttributes.setSphereType(0);
			} else {
				atomAttributes.setSphereType(3);
			}
			// update the visualization
			atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);

			// if quantum on, turn off quantum display
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			// Same quantum-view step as in displayAsLines.
			if (quantumBonds != null) {
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				if (quantumBondView.isVisible()) {
					quantumBondView.setVisible(false);
					chemicalSample.getBondsTable().selectAll(SelFlag.USELECT);
				}
			}

			// do bond attributes
			BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
			// reasonable scalefactor
			double scaleFactor = 0.10;
			bondAttributes.setScaleFactor(scaleFactor);
			// Draw type 2 here differs from the 3 used by the cylinder and ball styles and the 1
			// used by displayAsLines.
			bondAttributes.setDrawType(2);
			bondAttributes.setScaleBy(0);
			bondAttributes.setIsVisible(true);
			// update the visualization
			bondAttributes.setInChemicalSample(chemicalSample, windowRef);

			chemicalSample.fireAllTablesDataChanged();
		}

		// -------------------------------------------------
		public static boolean canDisplayAsPartialChargeAndBondOrder(ChemicalSample chemicalSample) {
			// True when the atoms table has either an md_charge or a pchrg property.
			// displayAsPartialCharge makes the same test before it changes anything. A property of
			// another class under either name makes the cast throw ClassCastException.
			Atoms atoms = chemicalSample.getAtomsTable();
			DoubleProperty mdChrgProperty = (DoubleProperty) atoms.getProperty("md_charge");
			DoubleProperty chrgProperty = (DoubleProperty) atoms.getProperty("pchrg");

			return (mdChrgProperty != null || chrgProperty != null);
		}
		// -------------------------------------------------
		public static boolean displayAsPartialCharge(ChemicalSample chemicalSample, PartRef windowRef) {

			// applied becomes false only when neither charge property exists, and in that case the
			// window's atom attributes are left untouched.
			boolean applied = true;
			// get the atoms table
			Atoms atoms = chemicalSample.getAtomsTable();
			// look for the charge properties
			DoubleProperty mdChrgProperty = (DoubleProperty) atoms.getProperty("md_charge");
			DoubleProperty chrgProperty = (DoubleProperty) atoms.getProperty("pchrg");

			if (mdChrgProperty == null && chrgProperty == null) {
				applied = false;
			} else {
				// do atom attributes
				AtomAttributes atomAttributes = chemicalSample.getAtomAttributes(windowRef);
				atomAttributes.setLabelAtomNumber(0);
				atomAttributes.setLabelAlphaNumeric(0);
				atomAttributes.setLabelCharge(0);
				atomAttributes.setLabelSymbol(0);
				atomAttributes.setLabelPartialCharge(1);
				atomAttributes.setLabelAlphaNumeric(0);
				// set to fixed scale
				atomAttributes.setScaleFactor(1.00);
				// ScaleBy 2 and ColorAtomsBy 1 differ from the 0 used by the general styles; a
				// later general style call resets both.
				atomAttributes.setScaleBy(2);
				atomAttributes.setIsVisible(true);
				atomAttributes.setColorAtomsBy(1);
				atomAttributes.setShapeType(0);
				atomAttributes.setSphereType(0);
				// update the visualization
				atomAttributes.setInChemicalSample(chemicalSample, windowRef, true);
			}
			// No table change event is fired in this method, unlike the general styles; callers
			// only learn from the return value whether the style was set.
			return applied;
		}

		// -------------------------------------------------
		public static boolean displayAsCalculatedBondOrder(ChemicalSample chemicalSample, PartRef windowRef) {
			// Quantum bond order takes precedence over a bond_order property on the ordinary bonds
			// table; applied becomes false only when neither exists.
			boolean applied = true;
			// get the bonds table
			Bonds bonds = chemicalSample.getBondsTable();

			// look for bond order among calculated quantum properties
			QuantumBonds quantumBonds = chemicalSample.getQuantumBonds();
			DoubleProperty bondOrderProperty = null;
			if (quantumBonds != null) {
				bondOrderProperty = (DoubleProperty) quantumBonds.getProperty("bond_order");
			}

			// With quantum bond order present, ordinary bonds are hidden for this window and the
			// quantum bond view is made visible instead.
			if (bondOrderProperty != null) {
				if (bonds != null) {
					// turn off user bond graphics
					BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
					bondAttributes.setIsVisible(false);
					bondAttributes.setInChemicalSample(chemicalSample, windowRef);
				}
				// set up quantum bonds for display using bond order property
				QuantumBondView quantumBondView = chemicalSample.getQuantumBondViewTable();
				quantumBondView.setVisible(true);
			} else {
				// look for bond order as a user property
				bondOrderProperty = (DoubleProperty) bonds.getProperty("bond_order");
				// The fallback leaves the quantum view as it was and sets scale 0.1, draw type 2,
				// scaleBy 2 and ColorBondsBy 3 on the ordinary bonds.
				if (bondOrderProperty != null) {
					// do bond attributes
					BondAttributes bondAttributes = chemicalSample.getBondAttributes(windowRef);
					// reasonable scalefactor
					double scaleFactor = 0.1;
					bondAttributes.setScaleFactor(scaleFactor);
					bondAttributes.setDrawType(2);
					bondAttributes.setScaleBy(2);
					bondAttributes.setColorBondsBy(3);
					// update the visualization
					bondAttributes.setInChemicalSample(chemicalSample, windowRef);
				} else {
					applied = false;
				}
			}
			// As with partial charge, no change event is fired here.
			return applied;
		}
		
		/**
		 * Selection must come first, because hideUnSelected hides whatever is unselected in this
		 * window at the moment it runs.
		 */
		public static void displayAsBackbone(ChemicalSample chemicalSample, PartRef windowRef, int viewOption) {

			// select backbone
			chemicalSample.selectTraceBackbone();
			// hide all but backbone
			chemicalSample.hideUnSelected(windowRef);
			chemicalSample.fireAllTablesDataChanged();
		}
		
		/**
		 * Performs the same select-then-hide sequence and event as displayAsBackbone.
		 */
		public static void displayAsNCCTraceBackbone(ChemicalSample chemicalSample, PartRef windowRef) {
			// select backbone
			chemicalSample.selectTraceBackbone();
			// hide all but backbone
			chemicalSample.hideUnSelected(windowRef);
		
			chemicalSample.fireAllTablesDataChanged();
		}	

		/**
		 * Only atoms and bonds carrying USELECT are changed: atoms get ColorBy 0 and bonds ColorBy
		 * 1 for this window.
		 */
		public static void colorbyElement(ChemicalSample chemicalSample, PartRef windowRef) {
			// set the color of selected atoms/bonds to standard colors
			AtomView atomView = chemicalSample.getAtomViewTable();
			atomView.setIntPropertyValues("ColorBy", windowRef, 0, SelFlag.USELECT);

			// sets default bond color to color the bond based on which color it connects on the atom
			BondView bondView = chemicalSample.getBondViewTable();
			bondView.setIntPropertyValues("ColorBy", windowRef, 1, SelFlag.USELECT);
			
			chemicalSample.fireAllTablesDataChanged();
		}
		
		/**
		 * Sets ColorBy 2 on selected atoms only; bond colouring is left as it was.
		 */
		public static void colorbyAtomSpecificColor(ChemicalSample chemicalSample, PartRef windowRef) {
			// turn on the atom specific colors
			AtomView atomView = chemicalSample.getAtomViewTable();
			atomView.setIntPropertyValues("ColorBy", windowRef, 2, SelFlag.USELECT);

			chemicalSample.fireAllTablesDataChanged();
		}

		/**
		 * Reads the residue box colour, sequence protocol and residue type method stored on the
		 * given molecule view entry and passes them unchanged to the integer overload.
		 */
		public static void colorbyResidue(ChemicalSample chemicalSample, PartRef windowRef, PartRef moleculeViewPartRef) {
			MoleculeView moleculeView = chemicalSample.getMoleculeViewTable();
			
			int resBoxColor = moleculeView.getResBoxColor(moleculeViewPartRef);
			int seqProtocol = moleculeView.getSeqProtocol(moleculeViewPartRef);
			int resTypeMethod = moleculeView.getResTypeMethod(moleculeViewPartRef);
			
			colorbyResidue(chemicalSample,windowRef, resBoxColor, seqProtocol, resTypeMethod);
		}
		
		public static void colorbyResidue(ChemicalSample chemicalSample, PartRef windowRef, int resBoxColor, int seqProtocol, int resTypeMethod) {
			
			// Scheme choice: resBoxColor 1 with a protocol of 0 or more picks sequence colouring.
			// Otherwise, unless resBoxColor is 2, the scheme name for resTypeMethod picks
			// secondary structure, chain or temperature, and any other name falls back to
			// per-residue CGF colours. For example, resBoxColor 0 with a scheme named Chain
			// colours by chain, and resBoxColor 2 enables no scheme at all.
			boolean colorBySequence = (resBoxColor == 1 && seqProtocol  >= 0);
			boolean colorBySS = (resBoxColor == 2 ? false : (!colorBySequence && PDBDictionary.getInstance().getCGFColorSchemeName(resTypeMethod).equals("Secondary Structure")));
			boolean colorByChainNumber = (resBoxColor == 2 ? false : (!colorBySequence && !colorBySS && PDBDictionary.getInstance().getCGFColorSchemeName(resTypeMethod).equals("Chain")));
			boolean colorByTemperature = (resBoxColor == 2 ? false : (!colorBySequence && !colorByChainNumber && PDBDictionary.getInstance().getCGFColorSchemeName(resTypeMethod).equals("Temperature Factor")));
			boolean colorByResidueCGF  = (resBoxColor == 2 ? false : (!colorBySS & !colorByChainNumber && !colorBySequence && !colorByTemperature));

			// clear the TSELECT1 selection flags
			chemicalSample.clearAllSelectionFlag(SelFlag.TSELECT1);
			
			// With an empty sequence nothing is coloured and no change event is fired.
			SequenceInterface seqIface = chemicalSample.fetchSequence();
			
			if (seqIface.size() > 0) {
				
				// The two-slot range is seeded with 100000000 in slot 0 and -100000000 in slot 1
				// before recomputeSequenceProtocol receives it.
				if (resBoxColor == 1 && seqProtocol  >= 0) {
					double[] seqPropRange = new double[2];
					seqPropRange[1] = -100000000;
					seqPropRange[0] = 100000000;
					seqIface.recomputeSequenceProtocol(seqProtocol, seqPropRange);
					// the range is known now, so reset the protocol colors
					int seqProtocolColorCount = PDBDictionary.getInstance().getSeqProtocolColorsCount(seqProtocol);
					seqIface.setProtocolColors(seqProtocolColorCount,seqPropRange);
				}
				
				Groups groupsTable = chemicalSample.getGroups();
				IDSampleProperty groupIDProperty = groupsTable.getIDProperty();
				
				PartRefList groups  = groupsTable.getAllGroups();

				AtomView atomView = chemicalSample.getAtomViewTable();
				// Residues are coloured only when the groups table holds at least one group.
				if (groups != null && groups.size() > 0) {
					
					Atoms atoms = chemicalSample.getAtomsTable();
					double colTempScale = 1f;
					double colTempMin = 0;
					// The temperature scheme normalises against the whole atoms table, not just CA
					// atoms. The scan keeps each atom's first temperature factor as minimum and
					// maximum, and their difference becomes the scale.
					if (colorByTemperature) {
						atoms = chemicalSample.getAtomsTable();
						
						//just get range here to normalize
						double min = 10000;
						double max = -10000;
						int n = atoms.size();
						for (int i=0;i<n;i++) {
							PartRef ref = atoms.getPartRef(i);
							double[] temp = atoms.getTemperatureFactor(ref);
							if (temp[0] < min) min = temp[0];
							if (temp[0] > max) max = temp[0];
						}
						colTempScale = max-min;
						colTempMin = min;
					}
					
					int n = seqIface.size();
					
					for (int i=0;i<n;i++) {
						Residue pGroup = seqIface.get(i);
						String aaCode = pGroup.getAACode();
						// skip gap entries in the sequence
						if (aaCode != null && aaCode.length() > 0) {
							// A code starting with '-' marks a gap. This loop moves i past
							// consecutive gaps and stops at the first non-gap, at an empty or null
							// code, or at the end of the sequence. If the sequence ends on a gap,
							// that last gap residue is still handled below. The outer i++ then
							// steps past the residue actually used.
							while (aaCode.charAt(0) == '-' && ++i < n) {
								pGroup = seqIface.get(i);
								aaCode = pGroup.getAACode();
								if (aaCode == null || aaCode.length() == 0) {
									break;
								}
							}
						}
						
						PartRef resPartRef = pGroup.getGroupPartRef();

								//check for null..
								if (resPartRef != null) {
		
									// Residues without a group reference, or whose reference has
									// no index in the groups table, are skipped without colouring.
									int resIndex = groupIDProperty.IDtoIndex(resPartRef);
									
									if (resIndex >=0) {
										
										PartRef[] groupAtomPartRefs = groupsTable.getGroupAtoms(resPartRef);

										if (colorByResidueCGF ) {
	
											String aminoAcidCode = pGroup.getAACode();
											// The first character of the residue code selects a
											// CGF colour. Each component is shifted left by 8
											// before the nearest palette index is looked up, so
											// 200 becomes 51200.
											if (aminoAcidCode.length() > 0) {
												int[] rgb = PDBDictionary.getInstance().getCGFResidueColor(aminoAcidCode.charAt(0),resTypeMethod);
												int colorIndex = DataDictionary.nearestColorID(rgb[0]<<8,rgb[1]<<8,rgb[2]<<8);
	
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,colorIndex,true);
											}
										} else if (colorBySequence) {
											// Uses the colour id that the protocol colouring step
											// above assigned to this residue.
											int colorID = pGroup.getSeqPropColorID();
											int[] rgb = PDBDictionary.getInstance().getSeqProtocolColor(seqProtocol,colorID);
											int colorIndex = DataDictionary.nearestColorID(rgb[0]<<8,rgb[1]<<8,rgb[2]<<8);
											atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,colorIndex,true);
										} else if (colorByChainNumber) {
											String chain = pGroup.getChain();
											if (chain != null && chain.length() > 0) {
												
												// chain 'A' maps to color 2
												int colorID = chain.charAt(0) - 'A' + 2;
												// 'A' through 'J' give 2 through 11; for example,
												// 'C' gives 4. Letters outside that span
												// leave this residue uncoloured.
												if (colorID >= 0 && colorID < 12) {
													// Lower-case and digit chain letters also fall
													// outside the span; for example, 'a' gives 34 and is
													// skipped.
													atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3, colorID, true);
												}

											}
										} else if (colorBySS) {
											NameID secondaryStructure = pGroup.getSecondaryStructure();
											
											// Turns and other structures get colour 1, left and
											// right helices share colour 3, the three sheet kinds
											// get 2, and any other or null value falls back to 1.
											if (secondaryStructure == SecondaryStructureType.SS_TURN || secondaryStructure == SecondaryStructureType.SS_OTHER) {
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,1,true);
											} else if (secondaryStructure == SecondaryStructureType.SS_HELIX_LALPHA) {
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,3,true);
											} else if (secondaryStructure == SecondaryStructureType.SS_HELIX_RALPHA || secondaryStructure == SecondaryStructureType.SS_HELIX_RPI || secondaryStructure == SecondaryStructureType.SS_HELIX_R310) {
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,3,true);
											} else if (secondaryStructure == SecondaryStructureType.SS_SHEET_PAR || secondaryStructure == SecondaryStructureType.SS_SHEET || secondaryStructure == SecondaryStructureType.SS_SHEET_ANTI) {
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,2,true);
											} else {
												atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3,1,true);
											}
										} else if (colorByTemperature) {
											// color by the temperature factor of the CA atom
											PartRef[] groupAtoms = groupsTable.getGroupAtoms(resPartRef);
											// Looks up the residue atom named CA; a residue
											// without one keeps rainbow step 0.
											PartRef CAAtomID = groupsTable.getResidueAtombyName(groupAtoms, "CA");
											int iTempColor = 0;
											if (CAAtomID != null) {
												double[] tempFactor = atoms.getTemperatureFactor(CAAtomID);
										
												// The CA factor's offset from the minimum is divided
												// by the spread over all atoms and mapped to rainbow
												// steps 0..8. For example, factors from 10 to 60 and
												// a CA factor of 40 give 30 / 50 * 10 = 6. With a
												// spread of 0, 0/0 gives NaN, which the int cast
												// turns into 0.
												iTempColor = (int) (((tempFactor[0]-colTempMin)/colTempScale) * 10);
												
												if (iTempColor > 8) iTempColor = 8;
												if (iTempColor < 0) iTempColor = 0;
											}
											// The rainbow step's float colour is reduced to the
											// nearest palette index before the residue's atoms are
											// coloured.
											float[] rgb = DataDictionary.rainbowColor(iTempColor);	
											int colorIndex = DataDictionary.nearestColorID(rgb);
											atomView.colorPartRefsBy(windowRef, groupAtomPartRefs, 3, colorIndex, true);
										}

									}
								}
				
					}
				}
			// Fired once, after every residue is handled, and only when the sequence is non-empty.
			chemicalSample.fireAllTablesDataChanged();
			}
		
	}

		/**
		 * Colours each connected branch reached from a USELECT atom. Branches of more than three
		 * atoms cycle through palette indexes 3 to 10, then 0, 1 and up to 10 again. Branches of
		 * three atoms or fewer are coloured with mode argument 0 and value 11.
		 */
		public static void colorbyMolecule(ChemicalSample chemicalSample, PartRef windowRef) {

			// Pre-incremented before each use, so the first large branch gets 3 and the ninth
			// wraps from 11 to 0.
			int colorIndex = 2;

			// do groups
			PartRefList atomList = chemicalSample.getSelPartRefsInClass(DataDictionary.ATOMID, SelFlag.USELECT);

			// clear the temporary selection flags
			chemicalSample.clearAllSelectionFlag(SelFlag.TSELECT1.getSelFlag() | SelFlag.TSELECT2.getSelFlag()| SelFlag.TSELECT3.getSelFlag());

			AtomView atomView = chemicalSample.getAtomViewTable();
			Atoms atoms = chemicalSample.getAtomsTable();

			IDSampleProperty idProperty = atoms.getIDProperty();
			DFlagProperty dFlagProperty = atoms.getDFlagProperty();

			Connectors connectors = chemicalSample.getConnectorsTable();

			ViewSettings viewSet = chemicalSample.getViewSettings(windowRef);
			BondMap bList = viewSet.getCachedBondMap();
			AtomNeighborMap atomNeighborList = connectors.getAtomList(bList);
			// Built from the window's cached bond map and indexed by atom table position; a null
			// row marks an atom with no bonds, which is never used as a branch start.
			int[][] bondedAtoms = connectors.buildBondedAtomsArray(atoms, atomNeighborList, 4);

			int tselect2Flag = SelFlag.TSELECT2.getSelFlag();
			
			int tselect1Flag = SelFlag.TSELECT1.getSelFlag();

			int n = atomList.size();
			// Sized to the whole atoms table so any branch fits; each flagBranch call overwrites
			// its first atomCount entries, and only those are used.
			int[] branchAtoms = new int[atoms.size()];
			
			for (int i = 0; i < n; i++) {
				PartRef ref = atomList.get(i);
				// A start atom already carrying TSELECT2 belongs to a branch coloured earlier and
				// is skipped, so each branch is coloured once even when several of its atoms are
				// selected.
				int branchStartAtomIndex = idProperty.IDtoIndex(ref);
				
				// already touched or no bonded atoms, break out
				if (dFlagProperty.flagIsSet(branchStartAtomIndex, tselect2Flag) || bondedAtoms[branchStartAtomIndex] == null)
					continue;

				// flagBranch receives TSELECT1 as the marking flag and returns the number of
				// entries written to branchAtoms, which decides the colour below.
				int atomCount = connectors.flagBranch(branchAtoms, bondedAtoms, branchStartAtomIndex,
						SelFlag.TSELECT1, dFlagProperty, true);

				// choose color
				if (atomCount > 3) {
					if (++colorIndex > 10)
						colorIndex = 0;
					atomView.colorPartRefsBy(windowRef, atomCount, branchAtoms,
							3, colorIndex);
				} else // small branch gets a fixed color
					atomView.colorPartRefsBy(windowRef, atomCount, branchAtoms,
							0,
							11);
				// flag these atoms as done using the T2 flag, we use the t1 as flagged.
				dFlagProperty.setFlag1IfFlag2ThenClearFlag2(tselect2Flag, tselect1Flag, atomCount, branchAtoms);
			}

			// set the default color of bonds
			BondView bondViews = chemicalSample.getBondViewTable();
			// Bonds get ColorBy 0 here, whereas colorbyElement gives them 1; like the atoms, only
			// USELECT bonds change.
			bondViews.setIntPropertyValues("ColorBy", windowRef, 0, SelFlag.USELECT);
		
			// The event fires after every branch is coloured and the bond colouring is reset.
			chemicalSample.fireAllTablesDataChanged();
	}

		public static void colorbySpecificColor(
				ChemicalSample sample,
				PartRef windowRef) {
		}

		public static void colorbyBackboneNCCTrace(
				ChemicalSample sample,
				PartRef windowRef
				) {
		}

} // class
