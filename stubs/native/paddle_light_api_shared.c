/* Stand-in for libpaddle_light_api_shared, the inference runtime OCRPredictorNative loads first: its work is in the OCR stand-in, so it is empty. */
