package lime.taxi.key.lib.ngui;

import java.io.Serializable;

/**
 * Параметры формы выбора адреса на карте
 */
class frmChooseOnMapParam implements Serializable {
    /**
     * Stored in the fragment arguments under "param", so the class must stay Serializable.
     */
    String addressKey;
    String addressIdent;
    /**
     * Unboxed in onCreateView, so it must not be null.
     */
    Boolean selectionRequired;
    /**
     * Конструктор класса
     * @param addressKey Ключ диалога, в котором работает данный фрагмент
     */
    public frmChooseOnMapParam(String addressKey, String addressIdent, Boolean selectionRequired)
    {
        this.addressKey = addressKey;
        this.addressIdent =addressIdent;
        this.selectionRequired = selectionRequired;
    }
}
