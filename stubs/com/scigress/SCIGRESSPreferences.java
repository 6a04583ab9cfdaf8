// Stand-in for the host application's user preferences (see README, "Stand-ins").
package com.scigress;

/** Static preferences with their defaults; every getter has a static setter. */
public class SCIGRESSPreferences {
	private static double m_defaultEyeSeparation = 0.2;
	private static Edition m_edition = Edition.STANDARD;
	private static int m_lineWidthMultiplier = 1;
	private static boolean m_developmentEnvironment = false;
	private static boolean m_hardwareAccelerationEnabled = true;
	private static boolean m_highQualityRendering = false;
	private static boolean m_stereoSwapped = false;
	private static boolean m_useBoldFont = false;
	private static boolean m_usesFog = false;
	private static boolean m_usesPerspective = false;

	/** Also the initial eye separation of a new ViewSettings. */
	public static double getDefaultEyeSeparation() {
		return m_defaultEyeSeparation;
	}

	public static void setDefaultEyeSeparation(double separation) {
		m_defaultEyeSeparation = separation;
	}

	public static Edition getEdition() {
		return m_edition;
	}

	public static void setEdition(Edition edition) {
		m_edition = edition;
	}

	/** Line width and point size; values above 1 are rejected by forward-compatible core contexts. */
	public static int getLineWidthMultiplier() {
		return m_lineWidthMultiplier;
	}

	public static void setLineWidthMultiplier(int multiplier) {
		m_lineWidthMultiplier = multiplier;
	}

	/** True adds console timings and verbose shader logs. */
	public static boolean isDevelopmentEnvironment() {
		return m_developmentEnvironment;
	}

	public static void setDevelopmentEnvironment(boolean development) {
		m_developmentEnvironment = development;
	}

	public static boolean isHardwareAccelerationEnabled() {
		return m_hardwareAccelerationEnabled;
	}

	public static void setHardwareAccelerationEnabled(boolean enabled) {
		m_hardwareAccelerationEnabled = enabled;
	}

	/** True requests 4x multisampling. */
	public static boolean isHighQualityRendering() {
		return m_highQualityRendering;
	}

	public static void setHighQualityRendering(boolean highQuality) {
		m_highQualityRendering = highQuality;
	}

	/** True swaps the left and right eyes. */
	public static boolean isStereoSwapped() {
		return m_stereoSwapped;
	}

	public static void setStereoSwapped(boolean swapped) {
		m_stereoSwapped = swapped;
	}

	public static boolean isUseBoldFont() {
		return m_useBoldFont;
	}

	public static void setUseBoldFont(boolean bold) {
		m_useBoldFont = bold;
	}

	/** True turns depth fog on; set it before the first frame. */
	public static boolean isUsesFog() {
		return m_usesFog;
	}

	public static void setUsesFog(boolean fog) {
		m_usesFog = fog;
	}

	/** False means an orthographic projection. */
	public static boolean isUsesPerspective() {
		return m_usesPerspective;
	}

	public static void setUsesPerspective(boolean perspective) {
		m_usesPerspective = perspective;
	}
}
