/*
 * Public fields filled with the keys of an advert record; the class itself does no parsing or
 * checking.
 */
package brameza.commerce.model;

/**
 * An advert of api 81 (popup) or 82 (banner): the image is base URL + PATH + NAME, PARAM1 its link.
 */
public class AdvertInfo {
    public int ID;
    public String PARAM1;
    public long PARAM2;
    public String PARAM3;
    public String NAME;
    public String PATH;
    public String DESCRIBE;
    public int CATEGORY;
    public int STATE;
    public int ORDERNO;
}
