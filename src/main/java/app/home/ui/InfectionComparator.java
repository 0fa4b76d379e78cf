/*
 * Orders infection entries alphabetically by file name, ignoring case. It is a raw Comparator, so
 * each argument is cast to InfectionInfo and any other type throws ClassCastException.
 */
package app.home.ui;

import com.dorrevex.secureaplus.model.InfectionInfo;

import java.util.Comparator;

class InfectionComparator implements Comparator {

    final InfectionFragment infectionFragment;

    InfectionComparator(InfectionFragment fragment) {
        infectionFragment = fragment;
    }

    @Override
    public int compare(Object info, Object info2) {
        InfectionInfo left = (InfectionInfo) info;
        InfectionInfo right = (InfectionInfo) info2;
        return left.getFilename().compareToIgnoreCase(right.getFilename());
    }
}
