/*
 * Checks the loadings from MeldeVel_2.factor on 2x2 correlation matrices, and checks that a kept
 * eigenvalue that is not above zero gives null.
 */
package MeldeVel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class MeldeVel_2Test
{	@Test
	void loadingsAreEigenvectorsScaledBySquareRootOfEigenvalues()
	{	double[][] cor={{1,0.6},{0.6,1}};
		double[][] m=MeldeVel_2.factor(cor,2).getMatrix();
		assertEquals(0.894427,Math.abs(m[0][0]),1e-6);
		assertEquals(0.894427,Math.abs(m[1][0]),1e-6);
		assertEquals(0.447214,Math.abs(m[0][1]),1e-6);
		assertEquals(0.447214,Math.abs(m[1][1]),1e-6);
		assertArrayEquals(new double[]{1,0.6},cor[0]);
	}

	@Test
	void aKeptEigenvalueNotAboveZeroGivesNull()
	{	double[][] cor={{1,1.5},{1.5,1}};
		assertNotNull(MeldeVel_2.factor(cor,1));
		assertNull(MeldeVel_2.factor(cor,2));
	}
}
