// Stand-in for the host application's mutable 3-vector (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** A mutable 3-vector; the arithmetic changes this. */
public class Coord3D {
	public double[] m_point = new double[3];

	/** The origin. */
	public Coord3D() {
	}

	public Coord3D(double x, double y, double z) {
		set(x, y, z);
	}

	public Coord3D(Coord3D o) {
		set(o);
	}

	public void set(Coord3D o) {
		set(o.m_point[0], o.m_point[1], o.m_point[2]);
	}

	public void set(double x, double y, double z) {
		m_point[0] = x;
		m_point[1] = y;
		m_point[2] = z;
	}

	public void plus(Coord3D o) {
		for (int i = 0; i < 3; i++)
			m_point[i] += o.m_point[i];
	}

	public void minus(Coord3D o) {
		for (int i = 0; i < 3; i++)
			m_point[i] -= o.m_point[i];
	}

	public void multiply(double f) {
		for (int i = 0; i < 3; i++)
			m_point[i] *= f;
	}

	public void divide(double d) {
		for (int i = 0; i < 3; i++)
			m_point[i] /= d;
	}

	public void negate() {
		multiply(-1);
	}

	public void normalize() {
		divide(magnitude());
	}

	/** this = this × o. */
	public void cross(Coord3D o) {
		double[] a = m_point;
		double[] b = o.m_point;
		set(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
	}

	public double dot(Coord3D o) {
		return m_point[0] * o.m_point[0] + m_point[1] * o.m_point[1] + m_point[2] * o.m_point[2];
	}

	public double magnitude() {
		return Math.sqrt(dot(this));
	}

	/** A new point halfway between this and o. */
	public Coord3D findMidpoint(Coord3D o) {
		return new Coord3D((m_point[0] + o.m_point[0]) / 2, (m_point[1] + o.m_point[1]) / 2, (m_point[2] + o.m_point[2]) / 2);
	}

	/** Component-wise minimum with o. */
	public void setLowerComponents(Coord3D o) {
		for (int i = 0; i < 3; i++)
			m_point[i] = Math.min(m_point[i], o.m_point[i]);
	}

	/** Component-wise maximum with o. */
	public void setHigherComponents(Coord3D o) {
		for (int i = 0; i < 3; i++)
			m_point[i] = Math.max(m_point[i], o.m_point[i]);
	}

	public double getX() {
		return m_point[0];
	}

	public double getY() {
		return m_point[1];
	}

	public double getZ() {
		return m_point[2];
	}
}
