/*
 * Marks a list row as a section header, which the adapter shows with its catalog letter rather
 * than as a contact.
 */
package com.pingan.pavoipphone.contacts;

public class CatalogContract extends Contact {

    private boolean isForShowCatalog = true ;

    public CatalogContract(){
    }

    public boolean isForShowCatalog() {
        return isForShowCatalog;
    }

    public void setForShowCatalog(boolean isForShowCatalog) {
        this.isForShowCatalog = isForShowCatalog;
    }
}
