/*
 * Callback that the comment screen calls after it has stored the comment.
 */
package lime.taxi.key.lib.ngui.suggest.comment;

/**
 * The screen that opened the comment step; told when the comment was entered.
 */
public interface IFrmAddressCommentParrent {
    void onAddressCommentFinished();
}
