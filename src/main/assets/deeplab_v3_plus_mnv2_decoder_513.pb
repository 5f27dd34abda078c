Placeholder for the DeepLab v3+ (MobileNetV2, 513x513) frozen graph, which is not in the project.
The host runs TensorFlow Mobile through the stand-in under stubs/, which opens this file and segments by its own rule.
