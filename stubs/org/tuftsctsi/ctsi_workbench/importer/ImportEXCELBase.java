// Stand-in for the missing library class org.tuftsctsi.ctsi_workbench.importer.ImportEXCELBase,
// written from the project's calls.
package org.tuftsctsi.ctsi_workbench.importer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Base of the Excel importers: reads cells of the workbook set by setWorkbook as text.
 */
public class ImportEXCELBase
{
	/** Index of the first column of a sheet. */
	protected int START_CIDX = 0;

	protected Workbook workbook_ = null;
	protected FormulaEvaluator evaluator_ = null;
	protected DataFormatter formatter_ = new DataFormatter();

	/**
	 * @param wb the workbook whose cells are read next (formula cells give their computed value)
	 */
	public void setWorkbook(Workbook wb)
	{
		workbook_ = wb;
		evaluator_ = wb.getCreationHelper().createFormulaEvaluator();
	}

	/**
	 * The text of a cell as Excel shows it, trimmed: a whole number in a General cell comes out as
	 * 21490662, not 2.1490662E7.
	 * @param row the row
	 * @param colIdx 0-based column index
	 * @param dflt returned for a missing or blank cell
	 * @return the trimmed cell text, or dflt
	 */
	public String getCellValue(Row row, int colIdx, String dflt)
	{
		Cell cell = row.getCell(colIdx);
		String value = cell == null ? "" : formatter_.formatCellValue(cell, evaluator_).trim();
		return value.length() > 0 ? value : dflt;
	}
}
