/*
 * Flattens a one-sheet Excel workbook, read with jxl, into text: each cell of a row is followed by
 * the field separator, and each row ends with the end-line marker and CRLF, so a row A, B gives
 * A|B|$$ followed by CRLF. A workbook with other than one sheet, or a sheet with no rows, gives an
 * empty string. Any failure is rethrown as IOException, and the workbook is closed in finally.
 */
package net.dorlatec.signature.applet;

import java.io.File;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class XlsConverter {
	
	private String FieldSeparator = "|";
	private String EndLine = "$$";
	
	public void setFieldSeparator(String FieldSeparator){
		
		this.FieldSeparator = FieldSeparator;
		
	}

	public void setEndLine(String EndLine){
		
		this.EndLine = EndLine;
		
	}
	
    public String parseXls(String sFilePath) throws IOException{

		StringBuffer sbFileContent = new StringBuffer();
		
		int iNumberOfColumns = 0;
		
		Workbook workbook = null;
		
		try{
			
			workbook = Workbook.getWorkbook(new File(sFilePath));
			
			int iNumberOfSheets = workbook.getNumberOfSheets();
			
			if (iNumberOfSheets != 1)
				return "";
			
			Sheet sheet = workbook.getSheet(0);
			
			int iNumberOfRows = sheet.getRows();
				
			if (iNumberOfRows < 1)
				return "";
			
			iNumberOfColumns = sheet.getColumns();
			
			for (int i=0; i<iNumberOfRows;i++){
				for (int j=0; j<iNumberOfColumns;j++){
					Cell cell = sheet.getCell(j,i);
					String sCellContent = cell.getContents();
					sbFileContent.append(sCellContent);
					sbFileContent.append(FieldSeparator);
				}
				sbFileContent.append(EndLine).append("\r\n");
			}
			
			// Encodes the text as windows-1256 bytes, then decodes it with the platform default
			// charset.
			return new String(sbFileContent.toString().getBytes("windows-1256"));
			
		} catch (Exception e){
		
			throw new IOException(e);
		} finally {
			if (workbook != null)
				workbook.close();
		}	
    	
    }
    
   
    
}
