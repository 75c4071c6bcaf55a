package com.torromex.vksociallibrary.model.callback;

import com.vk.sdk.api.VKError;

/**
 * Ответ на запрос к VK.
 * @param <T> Тип результата запроса.
 */

public interface CallbackVkResponse<T> {

    void onComplete(T callbackObject);

    void onError(VKError error);
}
