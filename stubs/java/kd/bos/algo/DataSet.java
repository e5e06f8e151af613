// Stand-in for the host platform's class kd.bos.algo.DataSet, written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** 数据集：可遍历的行，用完关闭。 */
public class DataSet implements Iterable<Row>, AutoCloseable {

	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = new ArrayList<>(rows);
	}

	/** 去掉重复行（各列都相同）后的新数据集。 */
	public DataSet distinct() {
		return new DataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/**
	 * Closing does nothing in this stub, whereas the platform's DataSet frees the resources behind
	 * its rows.
	 */
	@Override
	public void close() {
	}
}
