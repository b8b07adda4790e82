package com.selrodor.live.utils.content.parser;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.List;

/**
 * The TriviaGames of a CUEData by trigger symbol.
 */
public final class TriviaGameMapper extends TriggerMapper<TriviaGame> {

    @Override
    List<TriviaGame> select(CUEServices services) {
        return services.getTriviaGames();
    }
}
