/*
 * Lazily builds and caches tessellated cylinders, cones and spheres so vertex generators can reuse
 * the same geometry instead of building it again. Each cache key holds the shape parameters
 * together with the tessellation setting in force when the shape is requested, so after a quality
 * change new shapes are built under new keys and the old ones stay cached. All accessors and
 * setters are synchronized on the instance, so callers on several threads see consistent settings
 * and never build the same key twice.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.primitives.Cylinder;
import com.dalvefen.visualization.primitives.Icosphere;
import com.scigress.chemicalsample.datadictionary.NameID;

import java.util.HashMap;

/**
 * To provide common primitive data (cylinders, spheres, cones) for all VertexGenerators to reuse
 */
public class PrimitiveStorage
{
    public enum PredefinedCylinder
    {
        /**
         * Fixed radius that is not derived from a bond type.
         */
        ELECTRON_LINE(0.01f);

        private float radius;

        PredefinedCylinder(float radius)
        {
            this.radius = radius;
        }

        public float getRadius()
        {
            return radius;
        }
    }

    private HashMap<MultiKey, Cylinder> cylinders = new HashMap<>();
    private HashMap<MultiKey, Icosphere> spheres = new HashMap<>();
    private HashMap<MultiKey, Cylinder> cones = new HashMap<>();

    /**
     * Starting tessellation levels taken from SampleDataSource at quality level 1; the setters
     * below change them for shapes requested later.
     */
    private Integer cylinderSectors = SampleDataSource.getBondQuality(1);
    private Integer sphereSubdivision = SampleDataSource.getSphereQuality(1);

    public synchronized void setCylinderSectors(int cylinderSectors)
    {
        this.cylinderSectors = cylinderSectors;
    }

    public synchronized void setSphereSubdivision(int sphereSubdivision)
    {
        this.sphereSubdivision = sphereSubdivision;
    }

    public synchronized Cylinder getCylinder(NameID bondType, Boolean caps)
    {
        // The key combines bond type, current sector count and caps flag, so each combination gets
        // its own cylinder.
        MultiKey key = new MultiKey(bondType, cylinderSectors, caps);
        Cylinder cylinder = cylinders.get(key);
        if (cylinder == null)
        {
            // Uses the bond radius for both radius arguments, with length 1 and a single segment.
            cylinder = new Cylinder(BondVertexGenerator.getRadius(bondType), BondVertexGenerator.getRadius(bondType), 1f, cylinderSectors, 1, caps);
            cylinders.put(key, cylinder);
        }
        return cylinder;
    }

    public synchronized Cylinder getCylinder(PredefinedCylinder predefined, Boolean caps)
    {
        // Predefined cylinders share the map with bond cylinders; their keys stay apart because
        // the first element is an enum constant and not a bond type.
        MultiKey key = new MultiKey(predefined, cylinderSectors, caps);
        Cylinder cylinder = cylinders.get(key);
        if (cylinder == null)
        {
            cylinder = new Cylinder(predefined.getRadius(), predefined.getRadius(), 1f, cylinderSectors, 1, caps);
            cylinders.put(key, cylinder);
        }
        return cylinder;
    }

    public synchronized Icosphere getSphere()
    {
        // all atoms will share same sphere/subdivision/set
        MultiKey key = new MultiKey(sphereSubdivision);
        // The key holds only the subdivision level, so all requests at one level share a single
        // sphere whose vertices are built once before caching.
        Icosphere sphere = spheres.get(key);
        if (sphere == null)
        {
            // unit sphere, reused for every atom with this subdivision
            sphere = new Icosphere(SampleDataSource.SPHERE_RADIUS, sphereSubdivision);
            sphere.buildVerticesSmooth();
            spheres.put(key, sphere);
        }
        return sphere;
    }

    public synchronized Cylinder getCone(NameID bondType)
    {
        // Caps are always on for cones, so the key leaves them out.
        MultiKey key = new MultiKey(bondType, cylinderSectors);
        Cylinder cylinder = cones.get(key);
        if (cylinder == null)
        {
            // The first radius is twice the bond radius and the second is a tenth of it; a bond
            // radius of 0.1 gives 0.2 and 0.01.
            cylinder = new Cylinder(
                    BondVertexGenerator.getRadius(bondType) * 2,
                    BondVertexGenerator.getRadius(bondType) * 0.1f, 1f, cylinderSectors, 1, true);
            cones.put(key, cylinder);
        }
        return cylinder;
    }

    /**
     * Composite hash key compared element by element; every element must be non-null, because
     * equals and hashCode call methods on each one.
     */
    private static class MultiKey
    {
        private Object[] keys;

        private MultiKey(Object... keys)
        {
            this.keys = keys;
        }

        @Override
        public boolean equals(Object other)
        {
            boolean equals = false;
            if (other instanceof MultiKey)
            {
                MultiKey otherKey = (MultiKey)other;
                // Keys of different lengths are never equal, so a one-element sphere key never
                // matches a longer cylinder key.
                if (keys.length == otherKey.keys.length)
                {
                    equals = true;
                    for (int i = 0; i < keys.length; i++)
                    {
                        equals &= keys[i].equals(otherKey.keys[i]);
                    }
                }
            }
            return equals;
        }

        @Override
        public int hashCode()
        {
            // Adds 37 times each element's hash to 31; for element hashes 2 and 5 the result is 31
            // + 74 + 185 = 290. Equal keys give equal sums, which keeps this consistent with
            // equals.
            int result = 31;
            for (int i = 0; i < keys.length; i++)
            {
                result += 37 * keys[i].hashCode();
            }
            return result;
        }
    }
}
