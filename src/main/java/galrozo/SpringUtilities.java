package galrozo;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid placement helper for containers that use a SpringLayout.
 */
public class SpringUtilities {
	/**
	 * Lays the first rows * cols children of parent out as a grid, filled row by row. Each column
	 * is as wide as its widest cell and each row as high as its highest; the grid starts at
	 * (initialX, initialY) with xPad and yPad between cells, and the container is sized to hold it.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(c < cols - 1 ? xPad : 0)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(r < rows - 1 ? yPad : 0)));
		}

		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		pCons.setConstraint(SpringLayout.SOUTH, Spring.sum(y, Spring.constant(initialY)));
		pCons.setConstraint(SpringLayout.EAST, Spring.sum(x, Spring.constant(initialX)));
	}
}
