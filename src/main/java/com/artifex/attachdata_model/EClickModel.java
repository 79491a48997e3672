/*
 * Extends ClickModel with one extra integer, the clickable status, stored alongside the inherited
 * click-area fields.
 */
package com.artifex.attachdata_model;

import com.norvetro.classbook.model.ClickModel;

public class EClickModel extends ClickModel {
	/**
	 * A fixed serial version keeps serialized instances compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private int _clickableStatus;
	public EClickModel() {
		super();
	}
	
	/**
	 * Sets the clickable status to 0, as the no-argument constructor also leaves it. The next
	 * constructor takes the status as an argument.
	 */
	public EClickModel( int _id,  int _clickID,  int _times_Ex,
			 double _x, 
			 double _y,  double _wRect,  double _hRect,
			 String _coord, 
			 int _status,  int _fileID) {
		super (_id,_clickID,_times_Ex, _x, _y ,_wRect, _hRect, _coord, _status, _fileID);
		_clickableStatus = 0;
	}

	public EClickModel( int _id,  int _clickID,  int _times_Ex,
			 double _x, 
			 double _y,  double _wRect,  double _hRect,
			 String _coord, 
			 int _status,  int _fileID, int _clickableStatus) {
				super (_id,_clickID,_times_Ex, _x, _y ,_wRect, _hRect, _coord, _status, _fileID);
				this._clickableStatus = _clickableStatus;
	}

	public void setClickableStatus (int _clickableStatus) {
		this._clickableStatus = _clickableStatus;
	}
	
	public int getClickableStatus () {
		return _clickableStatus;		
	}
	
}
