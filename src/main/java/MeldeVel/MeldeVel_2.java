package MeldeVel;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

import java.util.Arrays;

/**
 * Unrotated principal-component factor loadings of a correlation matrix.
 * Column f of the matrix is eigenvector f times the square root of eigenvalue f,
 * eigenvalues from largest to smallest. The given matrix is left unchanged.
 */
public class MeldeVel_2
{	private double[][] matrix;

	public static MeldeVel_2 factor(double[][] corMatrix, int numFactors)
	{	RealMatrix cor=MatrixUtils.createRealMatrix(corMatrix);
		EigenDecomposition eigen=new EigenDecomposition(cor);
		double[] values=eigen.getRealEigenvalues();
		Integer[] order=new Integer[values.length];
		for(int i=0;i<order.length;i++) order[i]=i;
		Arrays.sort(order,(a,b)->Double.compare(values[b],values[a]));
		MeldeVel_2 fa=new MeldeVel_2();
		fa.matrix=new double[corMatrix.length][numFactors];
		for(int f=0;f<numFactors;f++)
		{	double value=values[order[f]];
			if(!(value>0)) return null;
			double[] vector=eigen.getEigenvector(order[f]).toArray();
			for(int j=0;j<vector.length;j++)
				fa.matrix[j][f]=vector[j]*Math.sqrt(value);
		}
		return fa;
	}

	public double[][] getMatrix()
	{	return matrix;
	}
}//class MeldeVel_2
