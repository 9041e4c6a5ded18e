/*
 * A three-level region tree for a picker: each ProvinceInfo holds its cities, and each CityInfo
 * holds area names as plain strings. Both levels return their name as the picker text.
 */
package com.miriren.visitor.db.entity;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;

public class ProvinceInfo implements IPickerViewData {
    private String name;
    private ArrayList<CityInfo> cityList;

    public ArrayList<CityInfo> getCityList() {
        return cityList;
    }

    public String getName() {
        return name;
    }

    public void setCityList(ArrayList<CityInfo> cityList) {
        this.cityList = cityList;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This is a non-static inner class, so every CityInfo keeps a reference to an enclosing
     * ProvinceInfo. Code outside the class must create one with province.new CityInfo().
     */
    public class CityInfo implements IPickerViewData {
        String name;
        ArrayList<String> areaList;

        public ArrayList<String> getAreaList() {
            return areaList;
        }

        public String getName() {
            return name;
        }

        public void setAreaList(ArrayList<String> areaList) {
            this.areaList = areaList;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getPickerViewText() {
            return name;
        }
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
