package com.dalvefen.visualization;

public class StereoCamera {

	private final static double DTR = 0.0174532925;
	
	private double leftFrustum, rightFrustum, bottomFrustum, topFrustum;
	
	private float modelTranslation;
	
	public StereoCamera(Renderer.Eye eye, double fovy, double aspect,
			double nearZ, double screenZ, double eyeDistance) {

		// eyeDistance is scaled by screenZ / 50: screenZ 100 and eyeDistance 1 give 2.
		eyeDistance *= screenZ/50.0; // base unit is 1/50th of the screen distance
		
		double top = nearZ * Math.tan(DTR * fovy / 2.0);
		double right = aspect * top;
		
		// Half the eye separation scaled to the near plane, so parallax is zero at screenZ: nearZ
		// 1, screenZ 100 and separation 2 give 0.01.
		double frustumshift = (eyeDistance / 2.0) * nearZ / screenZ;
		
		// For MONO no field is set, so all getters return 0.
		if(eye == Renderer.Eye.LEFT) {

			topFrustum = top;
			bottomFrustum = -top;
			leftFrustum = -right + frustumshift;
			rightFrustum = right + frustumshift;
			// The model offset is half the eye separation, with opposite signs for the two eyes.
			modelTranslation = (float)eyeDistance/2f;
		}

		else if(eye == Renderer.Eye.RIGHT) {

			topFrustum = top;
			bottomFrustum = -top;
			leftFrustum = -right - frustumshift;
			rightFrustum = right - frustumshift;
			modelTranslation = (float)-eyeDistance/2f;
		} 
	}

	/**
	 * @return the leftFrustum
	 */
	public double getLeftFrustum() {
		return leftFrustum;
	}

	/**
	 * @return the rightFrustum
	 */
	public double getRightFrustum() {
		return rightFrustum;
	}

	/**
	 * @return the bottomFrustum
	 */
	public double getBottomFrustum() {
		return bottomFrustum;
	}

	/**
	 * @return the topFrustum
	 */
	public double getTopFrustum() {
		return topFrustum;
	}
	
	/**
	 * @return the model offset translation in the X-direction
	 */
	public float getModelTranslation() {
		return modelTranslation;
	}
}
